package com.nornenix.ebook.app.bookshelf.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.net.manager.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.utils.ParamHolder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The search history: keywords, newest first, each once, in the app's preferences file; and the
 * hot keywords, the names of the server's hot books.
 */
public class BookRepository {
    private static final String HISTORY_KEY = "SP_SEARCH_HISTORY_KEY";

    /**
     * Puts the keyword first and tells the search screen to show the history again.
     */
    public void saveKeyword(String keyword) {
        List<String> history = getHistory();
        history.remove(keyword);
        history.add(0, keyword);
        preferences().edit().putString(HISTORY_KEY, new JSONArray(history).toString()).commit();
        ParamHolder<String> holder = new ParamHolder<>();
        holder.setName("REFRESH_SEARCH_HOT_KEY");
        EventBus.getDefault().post(holder);
    }

    public List<String> getHistory() {
        List<String> history = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences().getString(HISTORY_KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                history.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return history;
    }

    /** The hot books' names; the list is cached for days. Reads the network: off the main thread. */
    public List<String> getSuggestions() {
        List<String> names = new ArrayList<>();
        JSONObject json = HttpHelper.requestJson(ServerUrls.getHotBookUrl(), true, true);
        List<Book> books = json == null ? null : GsonDataHelper.formListToBook(json);
        if (books != null) {
            for (Book book : books) {
                names.add(book.getName());
            }
        }
        return names;
    }

    public void clearHistory() {
        preferences().edit().remove(HISTORY_KEY).commit();
    }

    private static SharedPreferences preferences() {
        Context context = AppContext.getInstance();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
