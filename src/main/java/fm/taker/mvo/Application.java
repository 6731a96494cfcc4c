/*
 * Boots a Spring application whose command-line runner hands the raw arguments to picocli, which
 * fills the annotated option and parameter fields and then invokes call(). call() passes the
 * parsed values to Taker.take, which blocks until trading ends. The exit code picocli returns is
 * passed to System.exit. The nested version provider answers --version from the build properties
 * bundled on the classpath.
 */
package fm.taker.mvo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.info.BuildProperties;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@SpringBootApplication
@Command(name = "fm-taker-mvo", description = "Submits liquidity-taking orders based on mean-variance optimization of multiple assets.", versionProvider = Application.Version.class)
public class Application implements CommandLineRunner, Callable<Integer> {

    // @Picocli command line options and arguments

    @Option(names = { "-C", "--credential" }, paramLabel = "file", description = "credential file")
    private String credentialFile;

    @Option(names = { "-E", "--endpoint" }, paramLabel = "file", description = "marketplace endpoint file")
    private String endpointFile;

    @Option(names = { "-V", "--version" }, versionHelp = true, description = "print product version and exit")
    private boolean version;

    /**
     * Interval in milliseconds between take attempts; Processor raises anything below 10 to 10.
     */
    @Option(names = { "-p", "--period" }, paramLabel = "millis", defaultValue = "2000", description = "perform periodically (default: ${DEFAULT-VALUE})")
    private long period;

    @Option(names = { "-h", "--help" }, usageHelp = true, description = "display this help message")
    private boolean usage;

    @Option(names = { "-P", "--payoffs" }, paramLabel = "payoffs", defaultValue = "${user.home}/.fm/payoffs", description = "payoff states and probabilities (default: ${DEFAULT-VALUE})")
    private String payoffFile;

    @Parameters(index = "0", description = "risk penalty for payoff variance", paramLabel = "PENALTY")
    private double riskPenalty;

    /**
     * Everything after the penalty is collected as alternating symbol and spread tokens, and arity
     * 2.. makes picocli reject a call with fewer than two of them.
     */
    @Parameters(index = "1..*", arity = "2..", description = "Price spread around fundamental value of asset.", paramLabel = "(SYMBOL SPREAD)...", hideParamSyntax = true)
    private List<String> spreadList;

    @Autowired
    private BuildProperties buildProperties;

    private String[] arguments;

    public static final void main(final String... args) throws Exception {
        SpringApplication.run(Application.class, args);
    }

    @Override
    public void run(String... args) throws Exception {
        // Kept so getArguments can expose the raw command line after parsing.
        arguments = args;
        // execute parses args into this object's fields, runs call() or prints help or version,
        // and returns an exit code; System.exit then ends the JVM even if other threads are still
        // running.
        System.exit(new CommandLine(this).execute(args));
    }

    @Override
    public Integer call() throws Exception {
        // Returns only after Taker.take finishes; its exceptions propagate and picocli turns them
        // into a non-zero exit code.
        Taker.take(this, credentialFile, endpointFile, period, payoffFile, riskPenalty, spreadList);
        return 0;
    }

    public BuildProperties getBuildProperties() {
        return buildProperties;
    }

    public String[] getArguments() {
        return arguments;
    }

    static class Version implements CommandLine.IVersionProvider {
        private final Properties buildInfo = buildInfo();

        /**
         * Declares IOException because the buildInfo field initializer can throw it, and Java
         * requires every constructor to declare the checked exceptions of instance initializers.
         */
        Version() throws IOException {
        }

        public String[] getVersion() throws Exception {
            return new String[] { version(buildInfo) };
        }

        private String version(Properties buildInfo) {
            return String.format("%s", buildInfo.getProperty("build.version"));
        }

        private Properties buildInfo() throws IOException {
            Properties buildInfo = new Properties();
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("META-INF/build-info.properties")) {
                buildInfo.load(in);
            }
            return buildInfo;
        }
    }
}
