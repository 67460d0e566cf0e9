/*
 * Base for payload readers, each bound at construction to the single TrackOutput it writes into.
 */
package au.melnerix.tv.flv;

import androidx.media3.common.ParserException;
import androidx.media3.extractor.TrackOutput;

public abstract class TagPayloadReader {

    public final TrackOutput output;

    public TagPayloadReader(TrackOutput output) {
        this.output = output;
    }

    public static final class UnsupportedFormatException extends ParserException {

        public UnsupportedFormatException(String msg) {
            // No cause is attached, and false marks the input as unsupported rather than
            // malformed.
            super(msg, null, false, 1);
        }

    }

}
