/*
 * One successful find of a Matcher over its input. groups is made by the caller on first use and
 * kept here.
 */
package regex;

import java.util.regex.Matcher;

public final class MatchResult {
    public final Matcher matcher;
    public final CharSequence input;
    public Object groups;

    public MatchResult(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }
}
