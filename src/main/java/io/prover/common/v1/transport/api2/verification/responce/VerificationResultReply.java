/*
 * Turns a verification reply into fixed fields: whether the job is still processing, a summary
 * ResultStatus, submit and reference blockchain data, clapperboard and swype-search results, and
 * whether cuts were detected. The constructor's branches decide these once, then boolean helpers
 * combine them into verdicts, and the time helpers turn block timestamps and media offsets into
 * bounds on when the video was recorded. A second constructor copies a reply with a new
 * certificate URL and patches the stored JSON text to match, so getSource stays consistent with
 * the fields.
 */
package io.prover.common.v1.transport.api2.verification.responce;

import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;
import io.prover.common.v1.transport.responce.BlockInfo;
import io.prover.common.v1.transport.responce.SwypeSearch;
import io.prover.common.v1.transport.responce.TransactionInfo;
import io.prover.common.v1.transport.verification.responce.ClapperboardCodeInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * API v.2
 */
public class VerificationResultReply implements Serializable {

	public final ResultStatus status;
	public final String fileHash;
	public final SwypeType submitHashType;
	public final BlockInfo submitBlockInfo;
	public final BlockInfo referenceBlockInfo;
	public final TransactionInfo submitTransactionInfo;
	public final ClapperboardCodeInfo clapperboardCodeInfo;
	public final SwypeSearch swypeSearch;
	public final boolean proven;
	public final boolean hasMontage;
	public final boolean processing;
	public final String proverPdfCertificateUrl;
	/**
	 * Raw JSON text of the reply, returned by getSource; the copying constructor rewrites its
	 * certificateUrl.
	 */
	private final String source;
	/**
	 * Caller-supplied flag, carried unchanged into copies.
	 */
	private final boolean isCached;

	public VerificationResultReply(JSONObject api202Reply, boolean isCached) throws JSONException {
		source = api202Reply.toString();
		this.isCached = isCached;
		// Defaults describe a job still in progress with nothing known, and they stay as is for a
		// pending reply.
		ResultStatus status = ResultStatus.Unknown;
		String mediaHash = null;
		SwypeType submitType = SwypeType.None;
		BlockInfo submitBlock = null;
		TransactionInfo submitTransaction = null;
		BlockInfo referenceBlock = null;
		String swypeCode = null;
		ClapperboardCodeInfo clapperboardCodeInfo = null;
		SwypeSearch swypeSearch = null;
		boolean isProcessing = true;
		boolean isProven = false;
		boolean hasMontage = false;

		// True only when "error" is present and its message is exactly "Job is pending"; any other
		// error falls through to parse "data", and an "error" value that is not an object throws.
		if (!(api202Reply.isNull("error") || !"Job is pending".equals(api202Reply.getJSONObject("error").getString("message")))) {
			// the server reports a pending job while the result is not final
		} else if (!api202Reply.isNull("data")) {

			JSONObject data = api202Reply.getJSONObject("data");
			// A missing "final" flag counts as still processing, so nothing more is parsed.
			isProcessing = !data.optBoolean("final", false);
			if (isProcessing) {
				// result is not final yet
			} else {
				String statusString = data.optString("detail");
				isProven = data.optBoolean("proven");
				// Sets only a first guess; the "prover" block below may overwrite it.
				if ("QR-code not found".equals(statusString)) {
					status = ResultStatus.NothingFound;
				}
				if (!data.isNull("clapperboard")) {
					JSONObject clapperboard = data.getJSONObject("clapperboard");
					// Clapperboard info is built only when both the QR code and its reference are
					// present.
					if (!clapperboard.isNull("qrcode") && !clapperboard.isNull("reference")) {
						clapperboardCodeInfo = new ClapperboardCodeInfo(clapperboard);
					}
				}
				if (!data.isNull("prover")) {
					JSONObject prover = data.getJSONObject("prover");
					mediaHash = prover.optString("mediaHash", null);
					Object submit = prover.opt("submit");
					// isNull is true for a missing key as well as a JSON null; a submit value that
					// is neither null nor an object leaves status unchanged.
					if (prover.isNull("submit")) {
						status = ResultStatus.NothingFound;
					} else if (submit instanceof JSONObject) {
						JSONObject submitData = (JSONObject) submit;
						String submitStatus = submitData.optString("status");
						if ("not_found".equals(submitStatus)) {
							status = ResultStatus.NothingFound;
						} else if ("pending".equals(submitStatus)) {
							status = ResultStatus.KnownHash;
						} else {
							status = ResultStatus.FoundInBlockchain;
							submitType = SwypeType.parseServerString(submitData.getString("referenceType"));
							submitTransaction = new TransactionInfo(submitData.getJSONObject("transactionInfo"));
							submitBlock = submitTransaction.blockInfo;
						}
					}
					if (!prover.isNull("reference")) {
						JSONObject reference = prover.getJSONObject("reference");
						// A direct blockInfo wins; otherwise the block is taken from the reference
						// transaction.
						if (!reference.isNull("blockInfo")) {
							referenceBlock = new BlockInfo(reference.getJSONObject("blockInfo"));
						} else if (!reference.isNull("transactionInfo")) {
							referenceBlock = new TransactionInfo(reference.getJSONObject("transactionInfo")).blockInfo;
						}
						// optString gives an empty string, not null, when "swype" is missing.
						swypeCode = reference.optString("swype");
					}
					if (!prover.isNull("swypeSearch")) {
						swypeSearch = new SwypeSearch(prover.getJSONObject("swypeSearch"), swypeCode);
					}
				}

				// Detect montage from cut detection results
				JSONObject va = data.optJSONObject("va");
				if (va != null && !va.isNull("cutdetect")) {
					// Any entry in the cut list, even one, marks the video as edited.
					hasMontage = va.getJSONArray("cutdetect").length() > 0;
				}
			}
		} else {
			// Neither pending nor carrying data: the reply is treated as final with status
			// Unknown.
			isProcessing = false;
		}

		// Read from the top level of the reply, not from "data".
		String proverPdfCertificateUrl = api202Reply.optString("certificateUrl", null);
		// a found clapperboard code counts as found in blockchain
		if (status == ResultStatus.NothingFound && clapperboardCodeInfo != null)
			status = ResultStatus.FoundInBlockchain;

		this.status = status;
		this.fileHash = mediaHash;
		this.submitHashType = submitType;
		this.submitBlockInfo = submitBlock;
		this.referenceBlockInfo = referenceBlock;
		this.submitTransactionInfo = submitTransaction;
		this.clapperboardCodeInfo = clapperboardCodeInfo;
		this.swypeSearch = swypeSearch;

		this.proverPdfCertificateUrl = proverPdfCertificateUrl;

		this.proven = isProven;
		this.hasMontage = hasMontage;
		this.processing = isProcessing;
	}

	/**
	 * Copies every field but swaps in a new certificate URL; fields holding objects share them
	 * with the original.
	 */
	public VerificationResultReply(VerificationResultReply reply, String proverPdfCertificateUrl) {
		this.status = reply.status;
		this.fileHash = reply.fileHash;
		this.submitHashType = reply.submitHashType;
		this.submitBlockInfo = reply.submitBlockInfo;
		this.referenceBlockInfo = reply.referenceBlockInfo;
		this.submitTransactionInfo = reply.submitTransactionInfo;
		this.clapperboardCodeInfo = reply.clapperboardCodeInfo;
		this.swypeSearch = reply.swypeSearch;
		this.proven = reply.proven;
		this.hasMontage = reply.hasMontage;
		this.processing = reply.processing;
		this.proverPdfCertificateUrl = proverPdfCertificateUrl;
		this.isCached = reply.isCached;

		String sourceWithPdfUrl = reply.source;
		try {
			JSONObject src = new JSONObject(reply.source);
			// With org.json, putting a null value removes the key, so a null URL drops
			// certificateUrl from the text.
			src.put("certificateUrl", proverPdfCertificateUrl);
			sourceWithPdfUrl = src.toString();
		} catch (JSONException ignored) {
			// it should never happen
		}
		this.source = sourceWithPdfUrl;
	}

	/**
	 * A submit type of None or Unknown falls out of the switch and gives false, and so does any
	 * status other than FoundInBlockchain.
	 */
	public boolean isSwypeOk() {
		if (status == ResultStatus.FoundInBlockchain) {
			// Switching on a null enum would throw a NullPointerException.
			if (submitHashType == null) {
				return false;
			}
			switch (submitHashType) {
				case NoSwype:
					return true;
				case FastSwype:
				case FullSwype:
					if (swypeSearch == null)
						return false;
					return swypeSearch.found;
			}
		}
		return false;
	}

	/**
	 * Status is not checked here; montage is tested first and overrides everything, then swype
	 * types need a found code, NoSwype passes, and None or Unknown need clapperboard info.
	 */
	public boolean isAllFine() {
		if (hasMontage)
			return false;
		else if (isSwypeCodeNeeded())
			return isSwypeCodeFound();
		else if (submitHashType == SwypeType.NoSwype)
			return true;
		else
			return clapperboardCodeInfo != null;
	}

	public boolean isSwypeCodeNeeded() {
		return submitHashType == SwypeType.FastSwype || submitHashType == SwypeType.FullSwype;
	}

	public boolean isSwypeCodeFound() {
		return swypeSearch != null && swypeSearch.found;
	}

	public String getSource() {
		return source;
	}

	public boolean shouldShowPdf() {
		return proverPdfCertificateUrl != null;
	}

	public boolean isCached() {
		return isCached;
	}

	public byte[] getFileHashBytes() throws DecoderException {
		if (fileHash == null)
			return null;
		// Hex decoding needs whole bytes, so odd-length text gets a leading zero: "abc" becomes
		// "0abc", giving bytes 0x0a and 0xbc; non-hex characters make Hex.decode throw
		// DecoderException.
		String mediaHash = fileHash.length() % 2 == 1 ? "0" + fileHash : fileHash;
		return Hex.decode(mediaHash);
	}

	/**
	 * Earliest possible recording time, taking the later (tighter) of two bounds. Offsets are
	 * seconds as floats, turned into whole milliseconds: timestamp 1000 s with offset 2.5 gives
	 * 1000 s − 2500 ms = 997.5 s. Returns null when neither bound exists.
	 */
	public Instant getVideoRecordedAfter() {
		Instant afterClapper = null;
		if (clapperboardCodeInfo != null) {
			afterClapper = Instant.ofEpochSecond(
					clapperboardCodeInfo.getLatestTimestamp()
			).minus((long) (1000f * clapperboardCodeInfo.getQrCodeOffset()), ChronoUnit.MILLIS);
		}

		Instant afterSwype = null;
		// The swype bound needs a found code and a reference block whose time it counts back from.
		if (swypeSearch != null && swypeSearch.found && referenceBlockInfo != null) {
			afterSwype = Instant.ofEpochSecond(
					referenceBlockInfo.blockTimestamp
			).minus((long) (1000f * swypeSearch.swypeCodeBeginOffset), ChronoUnit.MILLIS);
		}

		if (afterClapper == null) {
			return afterSwype;
		} else if (afterSwype == null) {
			return afterClapper;
		} else if (afterClapper.isAfter(afterSwype)) {
			return afterClapper;
		} else {
			return afterSwype;
		}
	}

	/**
	 * Latest possible recording time is the submit block's timestamp; submitBlockInfo is set
	 * together with submitTransactionInfo in the parsing constructor.
	 */
	public Instant getVideoRecordedBefore() {
		if (submitTransactionInfo != null) {
			return Instant.ofEpochSecond(submitBlockInfo.blockTimestamp);
		} else {
			return null;
		}
	}

	public boolean isDone() {
		return !processing;
	}

	/**
	 * True when the content was found on chain but no certificate URL came with the reply.
	 */
	public boolean shouldDownloadCertificateUrl() {
		return status == ResultStatus.FoundInBlockchain && proverPdfCertificateUrl == null;
	}

	public enum ResultStatus {
		NothingFound,
		KnownHash,
		FoundInBlockchain,
		Unknown
	}

	/**
	 * None means no submit data was parsed; Unknown means the server's reference type was not
	 * recognised.
	 */
	public enum SwypeType {
		None,
		NoSwype,
		FastSwype,
		FullSwype,
		Unknown;

		static SwypeType parseServerString(String s) {
			// no-reference, full-swype, fast-swype
			switch (s) {
				case "no-reference":
					return NoSwype;
				case "full-swype":
					return FullSwype;
				case "fast-swype":
					return FastSwype;
			}
			return Unknown;
		}
	}
}
