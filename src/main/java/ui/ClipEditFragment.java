/*
 * Shows a clip's source file name and, on a second line, its range count, in an overlay fragment
 * that close removes again.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendenia.SmoothActionCamSlowmo.R;

import java.io.File;

import media.EditableVideo;

/** The clip edit overlay over the editor, for the video in its arguments ("video"); Back closes it. */
public class ClipEditFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clip_edit, container, false);
        // The fragment must be created with arguments holding a serialized EditableVideo under
        // "video"; with no arguments getArguments() returns null and this line throws.
        EditableVideo video = (EditableVideo) getArguments().getSerializable("video");
        ((TextView) view.findViewById(R.id.clipName)).setText(new File(video.source.path).getName() + "\n" + video.ranges.size() + " parts");
        return view;
    }

    public void close() {
        // commit() only schedules the removal, so the view is still attached right after close
        // returns.
        getParentFragmentManager().beginTransaction().remove(this).commit();
    }
}
