/*
 * Builds a mean-variance model of asset payoffs and turns current holdings into a per-market
 * price. The constructor reads the payoff file, then derives a column of expected payoffs and a
 * covariance matrix, both scaled by 100. dPdA combines them with a holdings vector and the risk
 * penalty to return the marginal utility for one market, rounded to a whole number.
 */
package fm.taker.mvo;

import fm.net.Types.Market;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.validation.constraints.NotNull;

import org.ojalgo.matrix.Primitive64Matrix;

class Mvo { // does the math

    @NotNull
    private final List<Market> markets;

    @NotNull
    private final Map<Long, Integer> marketIndex;

    @NotNull
    private final List<List<Double>> payoffs = new ArrayList<>();

    @NotNull
    private final List<Integer> states;

    @NotNull
    private final List<Double> probabilities;

    @NotNull
    private final double sumWeight;

    @NotNull
    private final double riskAversion;

    @NotNull
    private final Primitive64Matrix expectedValues;

    @NotNull
    private final Primitive64Matrix varCovMatrix;

    Mvo(String payoffFile, double riskPenalty, List<Market> markets) {
        riskAversion = riskPenalty;
        this.markets = markets;
        marketIndex = IntStream.range(0, markets.size()).boxed().collect(Collectors.toMap(i -> markets.get(i).getId(), i -> i));
        // read payoffs
        try (Scanner sc = new Scanner(new File(payoffFile))) {
            states = Utilities.loadStates(new Scanner(sc.nextLine()));
            for (Market market : markets) {
                payoffs.add(Utilities.loadPayoffs(new Scanner(sc.nextLine())));
            }
            sc.nextLine(); // skip the row before the probabilities
            probabilities = Utilities.loadProbabilites(new Scanner(sc.nextLine()));
            // Probabilities are divided by this total, so they need not add up to 1.
            sumWeight = probabilities.stream().mapToDouble(d -> d).sum();
            // Must run before varCovSums, because covariance reads the expectedValues field.
            expectedValues = expValSums(payoffs);
            varCovMatrix = varCovSums(payoffs);
        } catch (IllegalArgumentException | IOException e) {
            throw new IllegalArgumentException("payoffs file not found");
        }
    }

    private Primitive64Matrix varCovSums(List<List<Double>> payoffs) {
        int dim = payoffs.size();
        Primitive64Matrix.DenseReceiver varCovBuilder =
                Primitive64Matrix.FACTORY.makeDense(dim, dim);
        for (int i = 0; i < dim; ++i) {
            for (int j = 0; j < dim; ++j) {
                varCovBuilder.set(i, j, covariance(i, j));
            }
        }
        return varCovBuilder.get();
    }

    private Primitive64Matrix expValSums(List<List<Double>> payoffs) {
        double[] expectedValues = new double[payoffs.size()];
        for (int i = 0; i < payoffs.size(); ++i) {
            expectedValues[i] = expectedValue(i);
        }
        return Primitive64Matrix.FACTORY.columns(new double[][] { expectedValues });
    }

    long dPdA(Long marketId, Map<Long, Long> assetUnits) {
        // assetUnits needs an entry for every market in the list.
        Double[] units = markets.stream().map(m -> assetUnits.get(m.getId())).map(u -> u.doubleValue()).toArray(Double[]::new);
        Primitive64Matrix holdings = Primitive64Matrix.FACTORY.columns(new Double[][] { units });
        // marginal utility of the holdings, rounded to integer result is dPdA
        Primitive64Matrix dUdX = expectedValues.subtract(varCovMatrix.multiply(holdings).multiply(2 * riskAversion));
        return Math.round(dUdX.get(index(marketId), 0).doubleValue());
    }

    private int index(Long marketId) {
        return marketIndex.get(marketId);
    }

    private double expectedValue(int asset) {
        double expectedValue = 0.0d;
        for (int state : states) {
            // Example: states 0 and 1, payoffs 1.0 and 3.0, probabilities 1 and 1 give sumWeight 2
            // and (0.5 + 1.5) * 100 = 200.
            expectedValue += payoffs.get(asset).get(state) * probabilities.get(state) / sumWeight;
        }
        return 100 * expectedValue;
    }

    /**
     * Each listed state is weighted by its probability, as in expectedValue; 0.01 undoes the
     * scaling of expectedValues.
     */
    private double covariance(int asset1, int asset2) {
        // For the example in expectedValue, exp1 is 2.0 and the variance is ((-1)^2 + 1^2) * 0.5 *
        // 100 = 100.
        double exp1 = expectedValues.get(asset1, 0) * 0.01;
        double exp2 = expectedValues.get(asset2, 0) * 0.01;
        double covariance = 0.0d;
        for (int state : states) {
            covariance += ((payoffs.get(asset1).get(state) - exp1) * (payoffs.get(asset2).get(state) - exp2)) * probabilities.get(state) / sumWeight;
        }
        return 100 * covariance;
    }

}
