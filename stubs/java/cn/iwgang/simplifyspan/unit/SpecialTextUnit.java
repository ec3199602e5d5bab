// Stand-in for SimplifySpan (cn.iwgang:simplifyspan): SpecialTextUnit, a text unit with its own size in sp.
package cn.iwgang.simplifyspan.unit;

public class SpecialTextUnit extends BaseSpecialUnit {
    private float textSize;

    public SpecialTextUnit(String text) {
        super(text);
    }

    public SpecialTextUnit setTextSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    public float getTextSize() {
        return textSize;
    }
}
