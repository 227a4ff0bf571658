/*
 * Presents tutorial questions as an accordion list. Each question with expanded set takes two
 * consecutive rows, the question and then its answer. getCount, getItem, getItemIndex and
 * getItemViewType each walk the list from the start, adding 2 for an expanded question and 1 for a
 * collapsed one, to map a position back to its question. getView uses the view type to choose
 * title or answer text.
 */
package com.tormevan.betpool.ui.listView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevan.betpool.R;
import com.tormevan.betpool.data.others.Tutorial;

import java.util.ArrayList;

public class TutorialQuestionAdapter extends ArrayAdapter<Tutorial.Question> {
    private Context mContext;
    private ArrayList<Tutorial.Question> questions;

    public TutorialQuestionAdapter(Context context, int resource, ArrayList<Tutorial.Question> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.questions = objects;
    }

    public void changeData(ArrayList<Tutorial.Question> objects) {
        this.questions = objects;
        notifyDataSetChanged();
    }

    // Each expanded question takes an extra row for its answer
    @Override
    public int getCount() {
        int extraCount = 0;
        for (Tutorial.Question q : questions) {
            if (q.expanded) extraCount++;
        }
        return questions.size() + extraCount;
    }

    @Override
    public Tutorial.Question getItem(int position) {

        // index counts the rows used so far; the first question whose rows reach past position
        // owns it. A position beyond the last row returns null.
        int index = 0;
        for (Tutorial.Question q : questions) {
            if (q.expanded) {
                index += 2;
            } else {
                index += 1;
            }
            if (position + 1 <= index) {
                return q;
            }
        }
        return null;
    }

    /**
     * Same walk as getItem, but returns the question's list index. With [A expanded, B collapsed],
     * position 1 gives 0 (A's answer) and position 2 gives 1; a position past the end returns
     * questions.size().
     */
    public int getItemIndex(int position) {

        int index = 0;
        int idx = 0;
        for (Tutorial.Question q : questions) {
            if (q.expanded) {
                idx += 2;
            } else {
                idx += 1;
            }
            if (position + 1 <= idx) {
                return index;
            }
            index++;
        }
        return index;
    }

    // 0 for a question row, 1 for the answer row under an expanded question
    @Override
    public int getItemViewType(int position) {
        int idx = 0;
        for (Tutorial.Question q : questions) {
            if (q.expanded) {
                idx += 2;

                if (position + 1 <= idx) {
                    // The second of an expanded question's two rows is its answer. With A expanded
                    // first, position 0 reaches idx 2 and returns 0, while position 1 also reaches
                    // idx 2 and returns 1.
                    if (idx == position + 1) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            } else {
                idx += 1;
                if (position + 1 <= idx) {
                    return 0;
                }
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.tutorial_list_item, null);
        }
        TextView titleText = (TextView) convertView.findViewById(R.id.tutorial_text);
        ImageView iconImageView = (ImageView) convertView.findViewById(R.id.tutorial_icon);

        if (getItemViewType(position) == 0) {
            iconImageView.setVisibility(View.VISIBLE);

            // Goes through getItemIndex so that both the question row and its answer row read the
            // same list entry.
            titleText.setText(questions.get(getItemIndex(position)).title);
        } else {
            iconImageView.setVisibility(View.INVISIBLE);

            titleText.setText(questions.get(getItemIndex(position)).answer);
        }

        return convertView;
    }

}
