/**
 * One frame of the story, as loadScenario reads it from scenario.txt.JUTF.
 */
public final class ScenarioFrame {
    public int id;
    // the background picture, '@' keeps the one shown
    public int imageId;
    // 'I', 'D', 'C', 'J', 'V', 'A' or 'E'
    public int type;
    public int choiceCount;
    // two portraits a text: the choice's, then the reply's (choiceCount later); -1 none
    public int[] portraits;
    public int[] targets;
    public int[][][] choices;
    public int[][][] replies;

    public ScenarioFrame(int id, int imageId, int type, int choiceCount, int linkCount) {
        this.id = id;
        this.imageId = imageId;
        this.type = type;
        this.choiceCount = choiceCount;
        portraits = new int[choiceCount * 2];
        targets = new int[linkCount];
        choices = new int[choiceCount][][];
        // an intro frame has no replies: its texts stand for them
        replies = type == 'I' ? choices : new int[choiceCount][][];
    }
}
