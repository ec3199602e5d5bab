// Stand-in for SimplifySpan (cn.iwgang:simplifyspan): BaseSpecialUnit, a piece of text that gets its own style.
package cn.iwgang.simplifyspan.unit;

public abstract class BaseSpecialUnit {
    private final String text;

    public BaseSpecialUnit(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
