package brirerio.com.peekeasy.autolinktextview;

/**
 * Kinds of text AutoLinkTextView turns into links. Where two kinds match the same text, the one
 * declared first wins.
 */
public enum AutoLinkMode {
    MODE_HASHTAG,
    MODE_MENTION,
    MODE_EMAIL,
    MODE_URL,
    MODE_PHONE,
    MODE_CUSTOM
}
