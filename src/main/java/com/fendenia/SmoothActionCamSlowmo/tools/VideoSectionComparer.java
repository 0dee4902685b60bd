/*
 * Orders sections by ascending TimeStart only, so equal starts compare as equal; SortVideo relies
 * on this order.
 */
package com.fendenia.SmoothActionCamSlowmo.tools;

import java.util.Comparator;

public class VideoSectionComparer implements Comparator<VideoSection> {

        @Override
        public int compare(VideoSection vs1, VideoSection vs2) {
            if (vs1.TimeStart < vs2.TimeStart)
                return -1;
            if (vs1.TimeStart > vs2.TimeStart)
                return 1;
            return 0;
        }
    }
