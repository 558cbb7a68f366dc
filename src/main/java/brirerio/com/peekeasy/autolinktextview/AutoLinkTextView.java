package brirerio.com.peekeasy.autolinktextview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView whose hashtags, mentions, e-mails, URLs and phone numbers become links in their
 * mode's colour; a tap reports the mode and the matched text to the listener. Spans stay in the
 * text, so plain append() and setTextSize() keep them.
 */
public class AutoLinkTextView extends TextView {

    private static final Pattern HASHTAG = Pattern.compile("(?<![\\p{L}\\p{N}_/&])#[\\p{L}\\p{N}_]+");
    private static final Pattern MENTION = Pattern.compile("(?<![\\p{L}\\p{N}_.@])@[\\p{L}\\p{N}_]+");
    // "333 123 4567", "+39 06 1234567", "333-1234567": 8 to 14 digits with single spaces or dashes.
    // Not the domain of an e-mail address ("mario@mail.it") nor the middle of a word.
    private static final Pattern URL = Pattern.compile("(?<![@\\w.])(?:" + Patterns.WEB_URL.pattern() + ")");
    private static final Pattern PHONE = Pattern.compile("(?<![\\w+])\\+?\\d(?:[ -]?\\d){7,13}(?!\\w)");

    private final EnumSet<AutoLinkMode> modes = EnumSet.noneOf(AutoLinkMode.class);
    private final EnumMap<AutoLinkMode, Integer> colors = new EnumMap<>(AutoLinkMode.class);
    private AutoLinkOnClickListener listener;

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void addAutoLinkMode(AutoLinkMode... autoLinkModes) {
        for (AutoLinkMode mode : autoLinkModes) modes.add(mode);
    }

    public void setHashtagModeColor(int color) {
        colors.put(AutoLinkMode.MODE_HASHTAG, color);
    }

    public void setMentionModeColor(int color) {
        colors.put(AutoLinkMode.MODE_MENTION, color);
    }

    public void setEmailModeColor(int color) {
        colors.put(AutoLinkMode.MODE_EMAIL, color);
    }

    public void setUrlModeColor(int color) {
        colors.put(AutoLinkMode.MODE_URL, color);
    }

    public void setPhoneModeColor(int color) {
        colors.put(AutoLinkMode.MODE_PHONE, color);
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        this.listener = listener;
    }

    public void setAutoLinkText(String text) {
        setText(makeLinks(text), BufferType.SPANNABLE);
    }

    public void appendAutoLinkText(String text) {
        append(makeLinks(text));
    }

    private static Pattern patternOf(AutoLinkMode mode) {
        switch (mode) {
            case MODE_HASHTAG: return HASHTAG;
            case MODE_MENTION: return MENTION;
            case MODE_EMAIL: return Patterns.EMAIL_ADDRESS;
            case MODE_URL: return URL;
            case MODE_PHONE: return PHONE;
            default: return null; // MODE_CUSTOM: no custom pattern is ever given
        }
    }

    private SpannableStringBuilder makeLinks(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (AutoLinkMode mode : modes) {
            Pattern pattern = patternOf(mode);
            if (pattern == null) continue;
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                // Text already linked by an earlier mode keeps that link.
                if (builder.getSpans(matcher.start(), matcher.end(), LinkSpan.class).length > 0) continue;
                builder.setSpan(new LinkSpan(mode, matcher.group()), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    private class LinkSpan extends ClickableSpan {
        private final AutoLinkMode mode;
        private final String matchedText;

        LinkSpan(AutoLinkMode mode, String matchedText) {
            this.mode = mode;
            this.matchedText = matchedText;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) listener.onAutoLinkTextClick(mode, matchedText);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            Integer color = colors.get(mode);
            ds.setColor(color != null ? color : ds.linkColor);
            ds.setUnderlineText(false);
        }
    }
}
