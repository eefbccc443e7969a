/*
 * Turns the JSON result of a verification into a flat, Serializable set of final fields. These
 * cover the processing flag, a status, the file hash, submit and reference blockchain details,
 * clapperboard QR info, the swype search, a montage flag and certificate URLs. The constructor
 * reads everything into locals and assigns the fields at the end, keeping the raw JSON text as
 * source. The query methods combine these fields: isSwypeOk and isAllFine judge the result,
 * getFileHashBytes decodes the hash, and the two instant methods bound when the video was recorded
 * from block timestamps and code offsets.
 */
package io.prover.common.v1.transport.verification.responce;

import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;
import io.prover.common.v1.transport.responce.BlockInfo;
import io.prover.common.v1.transport.responce.SwypeSearch;
import io.prover.common.v1.transport.responce.TransactionInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

public class VerificationResultReply implements Serializable {

    public enum ResultStatus {
        NothingFound,
        KnownHash,
        FoundInBlockchain,
        Unknown,
    }

    /**
     * The whole reply as JSON text, returned by getSource.
     */
    private final String source;

    private final boolean isChached;

    public final boolean processing;

    public final ResultStatus status;
    public final String fileHash;
    public final SwypeType submitHashType;
    public final BlockInfo submitBlockInfo;
    public final BlockInfo referenceBlockInfo;
    public final TransactionInfo submitTransactionInfo;
    public final ClapperboardCodeInfo clapperboardCodeInfo;
    public final SwypeSearch swypeSearch;

    public final String prooverPdfCertificateUrl;
    public final String clappedboardPdfCertificateUrl;
    public final boolean proven;
    public final boolean hasMontage;

    /**
     * Missing keys mostly fall back to defaults: status Unknown, type None and null objects.
     * Entries that are present but of the wrong type throw JSONException, as does a submit object
     * that lacks referenceType or transactionInfo.
     */
    public VerificationResultReply(JSONObject jsonObject, boolean isChached) throws JSONException {
        source = jsonObject.toString();
        processing = jsonObject.optBoolean("processing", false);
        this.isChached = isChached;

        ResultStatus status = ResultStatus.Unknown;
        String fileHash = null;
        SwypeType submitHashType = SwypeType.None;
        BlockInfo submitBlockInfo = null;
        BlockInfo referenceBlockInfo = null;
        TransactionInfo submitTransactionInfo = null;
        ClapperboardCodeInfo clapperboardCodeInfo = null;
        SwypeSearch swypeSearch = null;
		boolean hasMontage = false;
        boolean proven = false;

        // Without a data object, only processing, the certificate URLs and the defaults are set.
        if (!jsonObject.isNull("data")) {
            final JSONObject data = jsonObject.getJSONObject("data");

            final String detail = data.optString("detail");

            proven = data.optBoolean("proven");
            // This detail gives NothingFound, which a prover block may overwrite and which a
            // clapperboard code turns into FoundInBlockchain at the end.
            if ("QR-code not found".equals(detail)) {
                status = ResultStatus.NothingFound;
            }

            // Clapperboard info is built from the "qrcode" entry, only when it is present and
            // non-null.
            if (!data.isNull("clapperboard") &&
                    !data.getJSONObject("clapperboard").isNull("qrcode")) {
                clapperboardCodeInfo = new ClapperboardCodeInfo(data.getJSONObject("clapperboard").getJSONObject("qrcode"));
            }

            if (!data.isNull("prover")) {
                final JSONObject prover = data.getJSONObject("prover");
                fileHash = prover.optString("mediaHash", null);

                final Object submit = prover.opt("submit");

                // A null or missing submit gives NothingFound, the string pending gives KnownHash,
                // and an object gives FoundInBlockchain with its type and transaction. Any other
                // value leaves the status as it was.
                if (prover.isNull("submit")) {
                    status = ResultStatus.NothingFound;
                } else if ("pending".equals(submit)) {
                    status = ResultStatus.KnownHash;
                } else if (submit instanceof JSONObject) {
                    status = ResultStatus.FoundInBlockchain;
                    final JSONObject info = (JSONObject) submit;
                    submitHashType = SwypeType.parseServerString(info.getString("referenceType"));
                    submitTransactionInfo = new TransactionInfo(info.getJSONObject("transactionInfo"));
                    // The submit block is taken from the submit transaction, so both are set
                    // together.
                    submitBlockInfo = submitTransactionInfo.blockInfo;
                }

                String referenceSwype = null;
                if (!prover.isNull("reference")) {
                    final JSONObject reference = prover.getJSONObject("reference");
                    // The reference block is read directly when blockInfo is present, otherwise
                    // from the block of transactionInfo; with neither it stays null.
                    if (!reference.isNull("blockInfo")) {
                        referenceBlockInfo = new BlockInfo(reference.getJSONObject("blockInfo"));
                    } else if (!reference.isNull("transactionInfo")) {
                        referenceBlockInfo = new TransactionInfo(reference.getJSONObject("transactionInfo")).blockInfo;
                    }
                    // The reference swype string, empty when the key is missing, is passed to
                    // SwypeSearch below.
                    referenceSwype = reference.optString("swype");
               }

                if (!prover.isNull("swypeSearch")) {
                    final JSONObject swypeSearchReply = prover.getJSONObject("swypeSearch");
                    swypeSearch = new SwypeSearch(swypeSearchReply, referenceSwype);
                }
            }

			final JSONObject va = data.optJSONObject("va");
			if (va != null && !va.isNull("cutdetect")) {
				// Any entry in va.cutdetect counts as a montage; an empty or missing array does
				// not.
				hasMontage = va.getJSONArray("cutdetect").length() > 0;
			}
        }

        final String prooverPdfCertificateUrl = jsonObject.optString("pdf_swypeid", null);
        final String clappedboardPdfCertificateUrl = jsonObject.optString("pdf_clapperboard", null);

        // A clapperboard code upgrades NothingFound to FoundInBlockchain, so the status can be
        // FoundInBlockchain while submitHashType is still None.
        if (status == ResultStatus.NothingFound &&
                clapperboardCodeInfo != null) {
            // We found Clapperboard
            status = ResultStatus.FoundInBlockchain;
        }

        this.status = status;
        this.fileHash = fileHash;
        this.submitHashType = submitHashType;
        this.submitBlockInfo = submitBlockInfo;
        this.referenceBlockInfo = referenceBlockInfo;
        this.submitTransactionInfo = submitTransactionInfo;
        this.clapperboardCodeInfo = clapperboardCodeInfo;
        this.swypeSearch = swypeSearch;
        this.prooverPdfCertificateUrl = prooverPdfCertificateUrl;
        this.clappedboardPdfCertificateUrl = clappedboardPdfCertificateUrl;
        this.proven = proven;
		this.hasMontage = hasMontage;
    }

    /**
     * Only FoundInBlockchain can pass. NoSwype passes outright, fast and full swype pass when the
     * swype search found the code, and Unknown or None fail.
     */
    public boolean isSwypeOk() {
        switch (status) {
            case FoundInBlockchain:
                if (submitHashType == null) {
                    return false;
                }
                switch (submitHashType) {
                    case NoSwype:
                        return true;
                    case FastSwype:
                    case FullSwype:
                        if (swypeSearch == null) {
                            return false;
                        }
                        return swypeSearch.found;
                    case Unknown:
                    case None:
                        return false;
                }
        }
        return false;
    }

    /**
     * A detected montage fails at once and status is not consulted. A fast or full swype needs its
     * code found and a NoSwype submit passes. Any other type, such as None after a
     * clapperboard-only match, passes only with clapperboard info.
     */
    public boolean isAllFine() {
        boolean result = true;

		if (hasMontage) {
			return false;
		}

        if (isSwypeCodeNeeded()) {
            result = isSwypeCodeFound();
        } else if (submitHashType == SwypeType.NoSwype) {
            result = true;
        } else {
            result = clapperboardCodeInfo != null;
        }

        return result;
    }

    public boolean isSwypeCodeNeeded() {
        return submitHashType == SwypeType.FastSwype ||
                submitHashType == SwypeType.FullSwype;
    }

    public boolean isSwypeCodeFound() {
        return swypeSearch != null && swypeSearch.found;
    }

    public String getSource() {
        return source;
    }

    public boolean shouldShowPdf() {
        return prooverPdfCertificateUrl != null;
    }

    public boolean isChached() {
        return isChached;
    }

    /**
     * Returns null when there is no hash. An odd-length string gets a leading zero so every digit
     * decodes; for example abc becomes 0abc and yields the bytes 0x0a 0xbc. Non-hex characters
     * throw DecoderException.
     */
    public byte[] getFileHashBytes() throws DecoderException {
        String localHash = fileHash;
        if (localHash == null) {
            return null;
        }
        if ((localHash.length() % 2) == 1) {
            localHash = "0" + localHash;
        }
        return Hex.decode(localHash);
    }

    /**
     * Returns the later of two estimates, each a timestamp in epoch seconds minus a code's offset
     * into the video in seconds, converted to whole milliseconds; it returns null when neither
     * applies. For example, a clapperboard timestamp of 1000 s with offset 2.5 gives 997.5 s.
     */
    public Instant getVideoRecordedAfter() {
        Instant clapperboardInstant = null;
        Instant swypeInstant = null;

        if (clapperboardCodeInfo != null) {
            clapperboardInstant = Instant.ofEpochSecond(clapperboardCodeInfo.getLatestTimestamp())
                    .minus((long) (clapperboardCodeInfo.getQrCodeOffset() * 1000.0F), ChronoUnit.MILLIS);
        }

        // The swype estimate needs both a found swype and a reference block.
        if (swypeSearch != null && swypeSearch.found &&
                referenceBlockInfo != null) {
            swypeInstant = Instant.ofEpochSecond(referenceBlockInfo.blockTimestamp)
                    .minus((long) (swypeSearch.swypeCodeBeginOffset * 1000.0F), ChronoUnit.MILLIS);
        }

        if (clapperboardInstant == null) {
            return swypeInstant;
        } else if (swypeInstant == null) {
            return clapperboardInstant;
        } else {
            return clapperboardInstant.isAfter(swypeInstant) ? clapperboardInstant : swypeInstant;
        }
    }

    /**
     * Tests submitTransactionInfo but reads submitBlockInfo, which the constructor sets from that
     * same transaction.
     */
    public Instant getVideoRecordedBefore() {
        if (submitTransactionInfo != null) {
            return Instant.ofEpochSecond(submitBlockInfo.blockTimestamp);
        }
        return null;
    }

    /**
     * None is the default when no submit object exists; Unknown marks a referenceType string not
     * listed below.
     */
    public enum SwypeType {
        None,
        NoSwype,
        FastSwype,
        FullSwype,
        Unknown;

        static SwypeType parseServerString(String serverString) {
            switch (serverString) {
                case "no-reference":
                    return NoSwype;
                case "fast-swype":
                    return FastSwype;
                case "full-swype":
                    return FullSwype;
                default:
                    return Unknown;
            }
        }
    }
}
