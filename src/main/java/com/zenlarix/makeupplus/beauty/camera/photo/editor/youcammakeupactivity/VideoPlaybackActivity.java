/*
 * Plays a film in a WebView, with a list of the handed-over films below it. The current film from
 * StatusManager plays first. Tapping a row plays that film and stores it back as the current
 * makeup. With no current film, or no video address, the screen closes before building any views,
 * which is why every lifecycle method checks the player for null.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.category.FilmRecord;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a beauty-tip film. The film list and the chosen film are handed over through
 * StatusManager (legacy makeups and current makeup); the other films of the list are shown below
 * the player and play when tapped.
 */
public class VideoPlaybackActivity extends BaseFragmentActivity {
    private WebView player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final StatusManager statusManager = StatusManager.getInstance();
        final FilmRecord current = statusManager.getCurrentMakeup();
        // A new list, so row positions keep matching films even if StatusManager's list changes
        // later; a null list gives no rows.
        final List<FilmRecord> films = statusManager.getLegacyMakeups() != null
                ? new ArrayList<>(statusManager.getLegacyMakeups()) : new ArrayList<FilmRecord>();
        if (current == null || current.getVideoUri() == null) {
            finish();
            // Returns before the player is created, so player stays null for onPause, onResume and
            // onDestroy.
            return;
        }

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        player = new WebView(this);
        player.getSettings().setJavaScriptEnabled(true);
        player.setWebViewClient(new WebViewClient());
        player.setWebChromeClient(new WebChromeClient());
        // The player and the list both get height 0 with weight 1, so they split the screen height
        // equally.
        root.addView(player, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Built in the same order as films, so a row's position indexes the same film in
        // onItemClick.
        final List<String> descriptions = new ArrayList<>();
        for (FilmRecord film : films) {
            descriptions.add(film.getDescription());
        }
        final ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, descriptions));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(films.get(position));
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        play(current);
    }

    private void play(FilmRecord film) {
        // A film with no address is ignored and does not become current.
        if (film.getVideoUri() == null) {
            return;
        }
        // Stored before loading, so StatusManager names the film now playing.
        StatusManager.getInstance().setCurrentMakeup(film);
        player.loadUrl(film.getVideoUri().toString());
    }

    @Override
    protected void onPause() {
        if (player != null) {
            player.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed and cleared, so a later onPause or onResume skips the released view.
        if (player != null) {
            player.destroy();
            player = null;
        }
        super.onDestroy();
    }
}
