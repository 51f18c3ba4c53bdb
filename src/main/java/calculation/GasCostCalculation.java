package calculation;

/** The fee of an EVM transaction (SendRedEnvelopeActivity holds one; nothing reads it yet). */
public class GasCostCalculation {
}
