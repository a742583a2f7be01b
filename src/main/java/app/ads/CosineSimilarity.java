/*
 * Measures how alike two strings are by character frequency. The constructor fills charCounts with
 * one two-element count array per distinct character, index 0 counting the first string and index
 * 1 the second. cosineSimilarity then divides the dot product of those two count vectors by the
 * product of their lengths.
 */
package app.ads;

import java.util.HashMap;
import java.util.Map;

public class CosineSimilarity {
    /**
     * Maps each Character to an int[2] of occurrence counts; all three helper methods read this
     * map.
     */
    public Map charCounts;
    public int[] lastCounts = null;

    public CosineSimilarity(String s1, String s2) {
        charCounts =  new HashMap();
        char[] chars = s1.toCharArray();
        Character c;
        for (char aChar : chars) {
            c = aChar;
            if (charCounts.containsKey(c)) {
                ((int[])charCounts.get(c))[0]++;
            } else {
                lastCounts = new int[2];
                lastCounts[0] = 1;
                lastCounts[1] = 0;
                charCounts.put(c, lastCounts);
            }
        }
        chars = s2.toCharArray();
        for (char aChar : chars) {
            c = aChar;
            if (charCounts.containsKey(c)) {
                ((int[])charCounts.get(c))[1]++;
            } else {
                lastCounts = new int[2];
                lastCounts[0] = 0;
                lastCounts[1] = 1;
                charCounts.put(c, lastCounts);
            }
        }
    }

    public final double squaredNormProduct(Map characterCount) {
        double squaredNorm1 = 0.0;
        double squaredNorm2 = 0.0;
        for (Object o : characterCount.keySet()) {
            Character key = (Character)o;
            int[] counts = (int[])characterCount.get(key);
            squaredNorm1 += counts[0] * counts[0];
            squaredNorm2 += counts[1] * counts[1];
        }
        return squaredNorm1 * squaredNorm2;
    }

    public final double magnitudeProduct(Map characterCount) {
        return Math.sqrt(squaredNormProduct(characterCount));
    }

    public final double dotProduct(Map characterCount) {
        double count = 0.0;
        for (Object o : characterCount.keySet()) {
            Character key = (Character)o;
            int[] counts = (int[])characterCount.get(key);
            count += counts[0] * counts[1];
        }
        return count;
    }

    /**
     * Example: "ab" and "ab" give a=[1,1] and b=[1,1], a dot product of 2 and lengths sqrt2 times
     * sqrt2 = 2, so 1.0; strings with no common character give 0. An empty input makes the divisor
     * 0 and the result NaN.
     */
    public double cosineSimilarity() {
        return dotProduct(charCounts) / magnitudeProduct(charCounts);
    }

}
