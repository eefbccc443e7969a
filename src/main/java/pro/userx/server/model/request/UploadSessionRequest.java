/*
 * Holds one session's recorded data for a request: six lists of captured items and three
 * identifier strings set at construction, with the context handed to the base request.
 */
package pro.userx.server.model.request;

import android.content.Context;

import com.a.a.a.c;

import java.util.LinkedList;
import java.util.List;

public class UploadSessionRequest extends BaseApiRequest {

  /**
   * Every list starts empty, never null, so callers can append right after construction.
   */
  @c(a = "images") public List<SingleImageRequest> images = new LinkedList<>();
  @c(a = "clicks") public List<SingleClickRequest> clicks = new LinkedList<>();
  @c(a = "activities") public List<ActivityRequest> activities = new LinkedList<>();
  @c(a = "swipes") public List<SwipeRequest> swipes = new LinkedList<>();
  @c(a = "clientParams") public List<ClientParamsRequest> clientParams = new LinkedList<>();
  @c(a = "screenNames") public List<ScreenNameRequest> screenNames = new LinkedList<>();

  @c(a = "googleAid") public String googleAid;
  @c(a = "libVersion") public String libVersion;
  @c(a = "externalDeviceId") public String externalDeviceId;

  /**
   * The three strings are stored exactly as passed, with no null or format check.
   */
  public UploadSessionRequest(Context context, String googleAid, String libVersion,
      String externalDeviceId) {
    super(context);
    this.googleAid = googleAid;
    this.libVersion = libVersion;
    this.externalDeviceId = externalDeviceId;
  }
}
