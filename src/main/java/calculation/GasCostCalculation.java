package calculation;

import java.math.BigInteger;

/** The fee of an EVM transaction: gas limit times gas price, in wei. */
public class GasCostCalculation {
    public final BigInteger gasLimit;
    public final BigInteger gasPrice;

    public GasCostCalculation(BigInteger gasLimit, BigInteger gasPrice) {
        this.gasLimit = gasLimit;
        this.gasPrice = gasPrice;
    }

    public BigInteger getCost() {
        return gasLimit.multiply(gasPrice);
    }
}
