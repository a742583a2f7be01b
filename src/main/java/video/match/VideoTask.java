/*
 * Holds one candidate comparison: the target's type, year and name next to a found listing's type,
 * year, name, picture, state and an excluded word. The constructor fixes these inputs; the result,
 * similarity, position, sort priority and display source name change through setters, with
 * VideoMatcher writing the first two.
 */
package video.match;

/**
 * Declared abstract, so only subclasses can be created.
 */
public abstract class VideoTask {
    private final String targetType; // 定义type
    private final String findType;
    private final String targetYear; // 日期
    private final String findYear;
    private final String targetName;
    private final String findName;
    private final String findPicture;
    private final String findState; // 资源状态
    private final String minusWord; // 与否词
    /**
     * Null until matchVideoTask sets it.
     */
    private MatchResult matcherResult;

    private int positionId;
    /**
     * Starts at Integer.MAX_VALUE, so a task never given a priority holds the largest possible
     * value.
     */
    private int sortPriority = Integer.MAX_VALUE;

    private String showSourceName;

    /**
     * Boxed and null until matchVideoTask stores the name similarity; filterMatchedTasks unboxes
     * it only after that call.
     */
    private Double similarity;

    public VideoTask(String targetType, String findType, String targetYear, String findYear,
                     String targetName, String findName, String findPicture,
                     String findState,
                     String minusWord
                     ) {
        this.targetType = targetType;
        this.findType = findType;
        this.targetYear = targetYear;
        this.findYear = findYear;
        this.targetName = targetName;
        this.findName = findName;
        // Escaped slashes are turned back into plain ones, so "a\/b.jpg" becomes "a/b.jpg"; a null
        // picture stays null.
        this.findPicture = findPicture != null && findPicture.contains("\\/") ? findPicture.replaceAll("\\\\/", "/") : findPicture;
        this.findState = findState;
        this.minusWord = minusWord;
    }


    public String getFindName() {
        return findName;
    }

    public String getFindPicture() {
        return findPicture;
    }

    public String getFindState() {
        return findState;
    }

    public String getFindType() {
        return findType;
    }

    public String getFindYear() {
        return findYear;
    }

    public MatchResult getMatcherResult() {
        return matcherResult;
    }

    public String getMinusWord() {
        return minusWord;
    }

    public int getPositionId() {
        return positionId;
    }

    public String getShowSourceName() {
        return showSourceName;
    }

    public Double getSimilarity() {
        return similarity;
    }

    public int getSortPriority() {
        return sortPriority;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetType() {
        return targetType;
    }

    public String getTargetYear() {
        return targetYear;
    }

    public void setMatcherResult(MatchResult matcherResult) {
        this.matcherResult = matcherResult;
    }

    public void setPositionId(int positionId) {
        this.positionId = positionId;
    }

    public void setShowSourceName(String showSourceName) {
        this.showSourceName = showSourceName;
    }

    public void setSimilarity(Double similarity) {
        this.similarity = similarity;
    }

    public void setSortPriority(int sortPriority) {
        this.sortPriority = sortPriority;
    }
}
