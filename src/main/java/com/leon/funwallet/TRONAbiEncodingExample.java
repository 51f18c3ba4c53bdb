/*
 * Builds ABI-encoded call parameters for TRON contract calls using web3j. getParameters and
 * getTriggerParameters decode a Base58 address to hex and wrap it, with an optional amount, in
 * Param objects. They pass these to encodeParams, which maps each Param to a web3j type, encodes a
 * nameless function and strips the selector. The result is hex without a 0x prefix, one 64-digit
 * word per parameter, or an empty string when anything throws.
 */
package com.leon.funwallet;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;

import wallet.core.jni.Base58;

public class TRONAbiEncodingExample {

    public static String base58ToHex(String base58Address) {
        byte[] decodeBytes = Base58.decode(base58Address);
        StringBuilder hexString = new StringBuilder();
        for (byte b : decodeBytes) {
            // Each byte becomes two lowercase hex digits, and a negative byte still prints as two
            // unsigned digits, e.g. (byte) 0xA1 gives "a1".
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }

    public static class Param {
        String type;
        String value;

        public Param(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    public static String encodeParams(List<Param> params) {
        try {
            List<Type> inputParameters = new ArrayList<>();
            for (Param param : params) {
                // Types other than "address" and "uint256" are skipped without error, so they add
                // no word to the output.
                if (param.type.equals("address")) {
                    String formattedAddress = formatTronAddress(param.value);
                    inputParameters.add(new Address(formattedAddress));
                } else if (param.type.equals("uint256")) {
                    BigInteger formattedUint256 = formatUint256(param.value);
                    inputParameters.add(new Uint256(formattedUint256));
                }
            }

            Function function = new Function("", inputParameters, Arrays.<TypeReference<?>>asList());
            String encodedFunctionCall = FunctionEncoder.encode(function);

            // FunctionEncoder output is "0x" plus an 8-digit selector, then the parameter words,
            // so dropping 10 characters keeps only the parameters.
            return encodedFunctionCall.substring(10);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String formatTronAddress(String tronAddress) {
        // Hex input that begins with the 41 prefix loses those two digits and gets "0x" in front;
        // any other input, including null, is returned unchanged.
        if (tronAddress != null && tronAddress.startsWith("41")) {
            return "0x" + tronAddress.substring(2);
        }
        return tronAddress;
    }

    public static BigInteger formatUint256(String value) {
        // Example: "1000" becomes hex "3e8", is padded to 64 digits and parses back to 1000, so
        // the result equals the input. A negative or non-decimal string throws, and encodeParams
        // turns that into an empty result.
        BigInteger bigInteger = new BigInteger(value);
        String hexValue = bigInteger.toString(16);
        while (hexValue.length() < 64) {
            hexValue = "0" + hexValue;
        }
        return new BigInteger(hexValue, 16);
    }

    public static String getParameters(String address, String value) {
        // Produces two words, the padded address and then the amount; the encoding is also printed
        // to standard output.
        List<Param> parameters = Arrays.asList(
                new Param("address", base58ToHex(address)),
                new Param("uint256", value)
        );
        String encodedParams = encodeParams(parameters);
        System.out.println("Encoded Parameters: " + encodedParams);
        return encodedParams;
    }

    public static String getTriggerParameters(String address) {
        // Single-parameter form, whose result is just the address word of 64 hex digits.
        List<Param> parameters = Arrays.asList(
                new Param("address", base58ToHex(address))
        );
        String encodedParams = encodeParams(parameters);
        System.out.println("Encoded Parameters: " + encodedParams);
        return encodedParams;
    }
}
