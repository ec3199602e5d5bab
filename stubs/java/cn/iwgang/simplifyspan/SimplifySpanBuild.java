// Stand-in for SimplifySpan (cn.iwgang:simplifyspan): SimplifySpanBuild, which joins plain text and special units
// into one spanned text, over Android's spans.
package cn.iwgang.simplifyspan;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import cn.iwgang.simplifyspan.unit.BaseSpecialUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

public class SimplifySpanBuild {
    private final SpannableStringBuilder builder = new SpannableStringBuilder();

    public SimplifySpanBuild() {
    }

    public SimplifySpanBuild(String text) {
        builder.append(text);
    }

    public SimplifySpanBuild append(String text) {
        builder.append(text);
        return this;
    }

    public SimplifySpanBuild append(BaseSpecialUnit unit) {
        int start = builder.length();
        builder.append(unit.getText());
        // Only a unit's text size becomes a span in this stub; the real SimplifySpan also applies
        // a unit's other styles, such as color.
        if (unit instanceof SpecialTextUnit && ((SpecialTextUnit) unit).getTextSize() > 0) {
            builder.setSpan(new AbsoluteSizeSpan(Math.round(((SpecialTextUnit) unit).getTextSize()), true),
                    start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public SpannableStringBuilder build() {
        return builder;
    }
}
