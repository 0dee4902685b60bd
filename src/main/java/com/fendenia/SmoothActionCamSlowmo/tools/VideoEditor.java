/*
 * Static editing operations on an EditableVideo, which is a list of VideoSection ranges of one
 * source file, each with a speed factor, plus one shared undo stack. The editing methods find the
 * section covering a file time through GetVideoSectionIndexForFileTime and call Save before they
 * change the list, so that Undo can hand back the prior state. The mapping methods convert between
 * source-file time and preview time, where a section lasts its length divided by its speed factor.
 * They assume the sections are sorted by start time, which SortVideo provides.
 */
package com.fendenia.SmoothActionCamSlowmo.tools;

import android.util.Log;

import java.util.Collections;
import java.util.Stack;

public abstract class VideoEditor {

    /**
     * One stack is shared by all videos and callers; NewVideo empties it, so snapshots never carry
     * over to a new video.
     */
    private static Stack<EditableVideo> history = new Stack<>();

    /**
     * Pops the latest snapshot, or returns null when the stack is empty; the caller must adopt the
     * returned object as its current video.
     */
    public static EditableVideo Undo()
    {
        if(!history.isEmpty())
        {
            Log.d("DK","#################################### UNDO");
            return history.pop();
        }
        return null;
    }

    public static boolean IsUndoPossible()
    {
        return !history.isEmpty();
    }

    /**
     * Pushes a newly constructed EditableVideo rather than currentVideo itself, so the stack entry
     * is a separate list object.
     */
    public static void Save(EditableVideo currentVideo)
    {
        history.push(new EditableVideo(currentVideo));
    }

    /**
     * Cuts in place: the original keeps TimeStart to splitTime, and the returned tail gets
     * splitTime to TimeEnd with the same speed. For example, 0–1000 split at 400 gives 0–400 plus
     * a returned 400–1000. A split exactly at 0 or at 1000 returns null and changes nothing, and
     * the tail is not added to any list here.
     */
    public static VideoSection Split(VideoSection sectionToSplit, long splitTime)
    {
        if(splitTime <= sectionToSplit.TimeStart || splitTime >= sectionToSplit.TimeEnd)
            return null;

        VideoSection tailSection = new VideoSection();
        tailSection.TimeStart = splitTime;
        tailSection.TimeEnd = sectionToSplit.TimeEnd;
        tailSection.speedFactor = sectionToSplit.speedFactor;
        sectionToSplit.TimeEnd = splitTime;

        return tailSection;
    }

    public static void ChangePlaybackSpeed(VideoSection sectionToSlow, float speedFactor)
    {
        sectionToSlow.speedFactor = speedFactor;
    }

   public static VideoSection GetVideoSectionForFileTime(EditableVideo video, long fileTime)
    {
        return video.get(GetVideoSectionIndexForFileTime(video, fileTime));
    }

    /**
     * Linear scan over half-open ranges, so a time exactly on a boundary belongs to the later
     * section. A time at or past the last end maps to the last index, and any other miss, such as
     * a gap or a time before the first section, falls back to 0. The video must not be empty,
     * because the fallback reads the last element.
     */
    public static int GetVideoSectionIndexForFileTime(EditableVideo video, long fileTime)
    {
        for(int i=0;i<video.size();i++)
        {
            if((video.get(i).TimeStart <= fileTime) && (video.get(i).TimeEnd > fileTime))
            {
                return i;
            }
        }

        // if the time is at or beyond the end we just take the last section
        if(video.get(video.size()-1).TimeEnd <= fileTime)
        {
            Log.d("DK","GetVideoSectionIndexForFileTime, POTENTIAL invalid time stamp: " + fileTime + " duration: " + video.get(video.size()-1).TimeEnd);
            return (video.size()-1);
        }

        Log.d("DK","GetVideoSectionIndexForFileTime, invalid time stamp: " + fileTime + " duration: " + video.get(video.size()-1).TimeEnd);
        return 0;
    }

    public static void Split(EditableVideo currentVideo, long splitTime)
    {
        // The snapshot is pushed before the split is attempted, so a refused split still leaves an
        // undo entry.
        Save(currentVideo);
        int index = VideoEditor.GetVideoSectionIndexForFileTime(currentVideo,splitTime);
        VideoSection tailSection = VideoEditor.Split(currentVideo.get(index), splitTime);

        if(tailSection == null)
        {
            Log.d("DK","##################### CAN'T SPLIT!!!");
            return;
        }

        // the splitted section is added to the list
        currentVideo.add(index+1,tailSection);
    }


    /**
     * Picks the previous neighbour when mergeTime is at least as close to the section's start as
     * to its end, and otherwise the next one. For example, with section 1000–3000 and mergeTime
     * 1500, the previous section is chosen. A lone section is left alone and no snapshot is taken.
     */
    public static void Merge(EditableVideo currentVideo, long mergeTime)
    {
        int index = VideoEditor.GetVideoSectionIndexForFileTime(currentVideo,mergeTime);
        VideoSection sectionToMerge = currentVideo.get(index);

        int indexToMerge;

        // first we check which of the neighbours is closer to the mergetime
        if( ((index-1) >= 0) && ((Math.abs(mergeTime - sectionToMerge.TimeStart)) <= (Math.abs(mergeTime - sectionToMerge.TimeEnd)) ))
        {
            Save(currentVideo);
            indexToMerge = index-1;
        }
        else if((index+1) < currentVideo.size() )
        {
            Save(currentVideo);
            indexToMerge = index+1;
        }
        else
            return; // nothing to merge

        // In either branch the earlier section survives, takes the later one's TimeEnd and keeps
        // its own speed, so any gap between them becomes part of the merged range.
        VideoSection mergedSection = currentVideo.get(indexToMerge);

        // IMPORTANT: this only works if the array is sorted!
        if(indexToMerge > index)
        {
            sectionToMerge.TimeEnd = mergedSection.TimeEnd;
            currentVideo.remove(mergedSection);
        }
        else
        {
            mergedSection.TimeEnd = sectionToMerge.TimeEnd;
            currentVideo.remove(sectionToMerge);
        }
    }

    /**
     * Removing a section leaves a gap in file time, which the preview mappings skip over.
     */
    public static void Delete(EditableVideo currentVideo, long deleteTime)
    {
        // Let's not delete the last section
        if(currentVideo.size() > 1)
        {
            Save(currentVideo);

            currentVideo.remove(VideoEditor.GetVideoSectionForFileTime(currentVideo,deleteTime));
        }
    }

    public static void ChangePlaybackSpeed(EditableVideo currentVideo, long changeSpeedTimeStart, float speedFactor)
    {
        Save(currentVideo);
        VideoEditor.ChangePlaybackSpeed(VideoEditor.GetVideoSectionForFileTime(currentVideo,changeSpeedTimeStart), speedFactor);
    }

    /**
     * Speed is 30 divided by fps, clamped to 0.13–2. For example, 120 fps gives 0.25, 240 fps
     * gives 0.125 and is raised to 0.13, and 15 fps gives 2.
     */
    public static EditableVideo NewVideo(long duration, float fps)
    {
        history.clear();
        EditableVideo video = new EditableVideo();
        VideoSection section = new VideoSection();

        float fpsFactor = (fps / 30.f);
        float factor = 1.f / fpsFactor;

        if(factor < 0.13f)
            factor = 0.13f; // we don't do more than 8x stretch
        else if(factor > 2.f)
            factor = 2.f; // we don't do more than 2x speedup

        section.speedFactor = factor;

        section.TimeStart = 0;
        section.TimeEnd = duration;
        video.add(section);
        return video;
    }

    /**
     * Reuses the same object: after a snapshot, it becomes one section from 0 to the old last end,
     * with the default speed 1.
     */
    public static EditableVideo ClearVideo(EditableVideo oldVideo)
    {
        Save(oldVideo);
        long duration = oldVideo.get(oldVideo.size()-1).TimeEnd;
        oldVideo.clear();
        VideoSection section = new VideoSection();
        section.TimeStart = 0;
        section.TimeEnd = duration;
        oldVideo.add(section);
        return oldVideo;
    }

    public static void SortVideo(EditableVideo video)
    {
        Collections.sort(video, new VideoSectionComparer());
    }

    /**
     * Sums length divided by speed. For example, 0–2000 at 0.5 plus 2000–3000 at 1 gives 4000 +
     * 1000 = 5000. The running total is cut back to long after each addition, and a null video
     * gives 0.
     */
    public static long ExpectedVideoLengthMillis(EditableVideo wholeVideo)
    {
        if(wholeVideo == null)
            return 0;

        long previewDuration = 0;

        for (VideoSection partSection : wholeVideo)
        {
            previewDuration += (float) (partSection.TimeEnd - partSection.TimeStart) * (1 / partSection.speedFactor);
        }

        return previewDuration;
    }

    /**
     * Skipped file time before the first section, or between sections when the gap is at least 5,
     * is subtracted from the position. The remainder is scaled by 1/speed inside the first section
     * it fits in. For example, with 0–1000 at 1 and 1000–3000 at 0.5, position 1500 maps to 1000 +
     * 500·2 = 2000. A position past the end yields 0.
     */
    public static long FromWholeClipToPreviewPosition(EditableVideo wholeVideo, long positionInWholeVideo)
    {
        if(wholeVideo == null)
            return positionInWholeVideo;

        float previewPosition = 0;
        VideoSection lastSection = null;
        for (VideoSection partSection : wholeVideo)
        {
            // Only a negative input reaches this, so every section is skipped and the result is 0.
            if(positionInWholeVideo < 0)
                continue;

            if(lastSection != null && lastSection.TimeEnd+5 <= partSection.TimeStart)
                positionInWholeVideo -= partSection.TimeStart - lastSection.TimeEnd; // we skipped some part of the source video
            else if(lastSection == null && partSection.TimeStart > 0)
                positionInWholeVideo -= partSection.TimeStart; // we have skipped some part at the beginning

            if(positionInWholeVideo <= (partSection.TimeEnd - partSection.TimeStart))
                return (long)(previewPosition + (float)positionInWholeVideo * (1/partSection.speedFactor));
            else
            {
                positionInWholeVideo -= partSection.TimeEnd - partSection.TimeStart;
                previewPosition += (float)(partSection.TimeEnd - partSection.TimeStart) * (1/partSection.speedFactor);
            }

            lastSection = partSection;
        }

        return 0;
    }

    /**
     * Inverse mapping: preview time is consumed at length/speed per section, while file time adds
     * full lengths plus skipped gaps. With the same sections as above, preview 2000 maps to 1000 +
     * 1000·0.5 = 1500. Past the end, or for negative input, it returns the last section's start.
     */
    public static long FromPreviewToWholeClip(EditableVideo wholeVideo, long previewPosition)
    {
        if(wholeVideo == null)
        {
            Log.w("DK","Invalid video, returning input Value!");
            return previewPosition;
        }

        float positionInWholeVideo = 0;
        VideoSection lastSection = null;
        for (VideoSection partSection : wholeVideo)
        {
            if(previewPosition < 0)
            {
                lastSection = partSection;
                continue;
            }

            if(lastSection != null && lastSection.TimeEnd+5 <= partSection.TimeStart)
                positionInWholeVideo += partSection.TimeStart - lastSection.TimeEnd; // we skipped some part of the source video
            else if(lastSection == null && partSection.TimeStart > 0)
                positionInWholeVideo += partSection.TimeStart; // we have skipped some part at the beginning

            if(!(previewPosition > (partSection.TimeEnd - partSection.TimeStart)*(1/partSection.speedFactor)) )
            {
                return (long)(positionInWholeVideo + ((float)previewPosition * partSection.speedFactor));
            }
            else
            {
                previewPosition -= (partSection.TimeEnd - partSection.TimeStart)*(1/partSection.speedFactor);
                positionInWholeVideo += partSection.TimeEnd - partSection.TimeStart;
            }

            lastSection = partSection;
        }
        Log.w("DK","position in Preview is not within this video");
        if(lastSection != null)
            return lastSection.TimeStart;
        else
            return 0;
    }

    /**
     * Returns the first section's start in list order, or 0 for an empty video.
     */
    public static long GetPreviewStart(EditableVideo wholeVideo)
    {
        for (VideoSection partSection : wholeVideo)
        {
            return partSection.TimeStart;
        }

        return 0;
    }

    public static boolean HasAtLeastOneSlowmo(EditableVideo video)
    {
        for (VideoSection section : video)
        {
            if(section.speedFactor < 1)
                return true;
        }

        return false;
    }

    /**
     * The effective frame rate is speed times source rate. For example, 0.25 × 120 gives 30, which
     * is compared against the threshold.
     */
    public static boolean HasOneOrMoreLowQualitySlowmotions(EditableVideo video, float originalFps, float threshold)
    {
        for (VideoSection section : video)
        {
            float fps = section.speedFactor * originalFps;

            if(fps < threshold)
                return true;
        }

        return false;
    }
}
