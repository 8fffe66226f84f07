/*
 * The groups of a MatchResult: get(i) gives the text group i matched, or null when it took no part.
 */
package regex;

public final class MatchGroups {
    public final MatchResult match;

    public MatchGroups(MatchResult match) {
        this.match = match;
    }

    public String get(int i) {
        return match.matcher.group(i);
    }
}
