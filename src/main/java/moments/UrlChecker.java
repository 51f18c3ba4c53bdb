package moments;

/** Tells remote media (http/https URLs) from local file paths. */
public final class UrlChecker {

    private UrlChecker() {
    }

    public static boolean isRemoteUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
