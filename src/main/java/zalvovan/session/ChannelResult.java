/*
 * An immutable outcome. Each public constructor passes defaults for the fields it does not take
 * (null domain, detail code 0, HTTP status 0) to one private constructor. Success depends on the
 * code alone, so code 0 is a success whatever the detail code or status. getErrorCode and
 * getStatusCode return the same fields as getCode and getHttpStatusCode. getCodeName maps known
 * codes to names, and toString combines every field into one line for logs.
 */
package zalvovan.session;

/**
 * The outcome of an SDK call: a code (0 is success), an optional detail code that says where it
 * failed, a message, the domain that produced it (null for the SDK's own results) and, for
 * network failures, the HTTP status.
 */
public class ChannelResult {
    private final String domain;
    private final int code;
    private final int detailCode;
    private final String message;
    private final int httpStatusCode;

    public ChannelResult(int code, String message) {
        this(null, code, 0, message, 0);
    }

    public ChannelResult(int code, int detailCode, String message) {
        this(null, code, detailCode, message, 0);
    }

    /**
     * The order of parameters matters: (int, String, int) sets the HTTP status, while (int, int,
     * String) sets the detail code instead.
     */
    public ChannelResult(int code, String message, int httpStatusCode) {
        this(null, code, 0, message, httpStatusCode);
    }

    public ChannelResult(String domain, int code, String message) {
        this(domain, code, 0, message, 0);
    }

    public ChannelResult(String domain, int code, int detailCode, String message) {
        this(domain, code, detailCode, message, 0);
    }

    private ChannelResult(String domain, int code, int detailCode, String message, int httpStatusCode) {
        this.domain = domain;
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    public boolean isSuccess() {
        // Only code 0 counts, so code 65539 is a failure even with HTTP status 0.
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public int getErrorCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public int getStatusCode() {
        return httpStatusCode;
    }

    public String getCodeName() {
        switch (code) {
            case 0: return "SUCCESS";
            case 65537: return "UNKNOWN";
            case 65538: return "SERVER_ERROR";
            case 65539: return "NETWORK_UNAVAILABLE";
            case 65540: return "HTTP_ERROR";
            case 131073: return "USER_CANCELED";
            case 131074: return "CHANNEL_USER_MISMATCH";
            case 196609: return "NOT_AUTHENTICATED";
            case 196610: return "INVALID_PARAM";
            case 196611: return "NOT_SUPPORTED";
            case 196613: return "JSON_PARSING_FAIL";
            case 196614: return "IN_PROGRESS";
            case 327682: return "CHANNEL_CONNECT_OPTION_NEEDED";
            case 327683: return "CHANNEL_ALREADY_CONNECTED";
            case 1048577: return "NO_CONSTANTS";
            // An unlisted code keeps its number, so code 7 is named CODE_7.
            default: return "CODE_" + code;
        }
    }

    public String getDescription() {
        return getCodeName();
    }

    @Override
    public String toString() {
        // The HTTP part is left out when it is 0, so a success result prints as
        // ChannelResult{domain=null, code=0 (SUCCESS), detailCode=0, message=ok}.
        return "ChannelResult{domain=" + domain + ", code=" + code + " (" + getCodeName() + "), detailCode=" + detailCode
                + ", message=" + message + (httpStatusCode != 0 ? ", httpStatusCode=" + httpStatusCode : "") + "}";
    }
}
