package speed;

import media.TimeRange;

/** The speed slider: its progress from minProgress to maxProgress is spread evenly over the speed steps (percent). */
public class SpeedSliderConfig {
    public int minProgress;
    public int maxProgress;
    public int[] speedSteps;
    public TimeRange range;
    public long rangeDuration;
}
