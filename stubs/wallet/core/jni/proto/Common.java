/* Stand-in for Trust Wallet Core's Common.proto classes (the library is not served here): the
 * SigningError enum that the in-tree wallet.core.jni.proto messages read, and the Parser type that
 * the stand-in Solana, TheOpenNetwork and Tron outputs hand to AnySigner. Those stand-in messages
 * are written with encode (each field in order, typed and tagged; an absent message is one byte),
 * not in protobuf's wire format, and only this stand-in reads them back. */
package wallet.core.jni.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.Internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Common {
    private Common() {
    }

    public enum SigningError implements Internal.EnumLite {
        OK(0),
        UNRECOGNIZED(-1);

        private final int value;

        SigningError(int value) {
            this.value = value;
        }

        @Override
        public int getNumber() {
            return value;
        }

        public static SigningError forNumber(int value) {
            return value == 0 ? OK : null;
        }
    }

    /** Reads a message back from the bytes its toByteArray gave. */
    public interface Parser<T> {
        T parseFrom(byte[] data) throws IOException;
    }

    static byte[] encode(Object... fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (Object field : fields) {
                if (field instanceof String) {
                    out.writeByte('s');
                    out.writeUTF((String) field);
                } else if (field instanceof Number) {
                    out.writeByte('n');
                    out.writeLong(((Number) field).longValue());
                } else if (field instanceof Boolean) {
                    out.writeByte('b');
                    out.writeBoolean((Boolean) field);
                } else if (field instanceof ByteString || field instanceof byte[]) {
                    byte[] data = field instanceof ByteString ? ((ByteString) field).toByteArray() : (byte[]) field;
                    out.writeByte('d');
                    out.writeInt(data.length);
                    out.write(data);
                } else {
                    out.writeByte('0');
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    static List<Object> decode(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        List<Object> fields = new ArrayList<>();
        while (in.available() > 0) {
            int type = in.readByte();
            if (type == 's') fields.add(in.readUTF());
            else if (type == 'n') fields.add(in.readLong());
            else if (type == 'b') fields.add(in.readBoolean());
            else if (type == 'd') {
                byte[] field = new byte[in.readInt()];
                in.readFully(field);
                fields.add(ByteString.copyFrom(field));
            } else if (type == '0') fields.add(null);
            else throw new IOException("Not a stand-in message");
        }
        return fields;
    }
}
