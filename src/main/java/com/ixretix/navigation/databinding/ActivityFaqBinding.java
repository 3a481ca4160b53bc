/*
 * Inflates the FAQ layout with no parent and keeps its ScrollView root and the back button found
 * in it, so a screen can show the root and handle the button.
 */
package com.ixretix.navigation.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ScrollView;

import com.ixretix.navigation.R;

/**
 * View binding of the FAQ screen's layout: its root and the back button.
 */
public class ActivityFaqBinding {
    private final ScrollView root;
    public final Button backButton;

    private ActivityFaqBinding(ScrollView root) {
        this.root = root;
        this.backButton = root.findViewById(R.id.backButton);
    }

    public static ActivityFaqBinding inflate(LayoutInflater inflater) {
        // With no parent and attachToRoot false, the root is returned as inflated; the cast
        // requires the layout's top element to be a ScrollView.
        return new ActivityFaqBinding((ScrollView) inflater.inflate(R.layout.activity_faq, null, false));
    }

    public ScrollView getRoot() {
        return root;
    }
}
