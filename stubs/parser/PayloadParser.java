// Stand-in for the vendor's parser of fingerprint test-command payloads. A payload is a run of TLV
// records: tag (1 byte), length (2 bytes, little-endian), value. Values of 1, 2 or 4 bytes are
// little-endian integers, others stay bytes. A record cut short ends the parse.
package parser;

import java.util.Arrays;
import java.util.HashMap;

public class PayloadParser {
    public static HashMap<Integer, Object> parse(byte[] payload) {
        HashMap<Integer, Object> records = new HashMap<>();
        int at = 0;
        while (payload != null && at + 3 <= payload.length) {
            int tag = payload[at] & 0xFF;
            int length = (payload[at + 1] & 0xFF) | (payload[at + 2] & 0xFF) << 8;
            at += 3;
            if (at + length > payload.length) {
                break;
            }
            if (length == 1 || length == 2 || length == 4) {
                int value = 0;
                for (int i = length - 1; i >= 0; i--) {
                    value = value << 8 | (payload[at + i] & 0xFF);
                }
                records.put(tag, value);
            } else {
                records.put(tag, Arrays.copyOfRange(payload, at, at + length));
            }
            at += length;
        }
        return records;
    }
}
