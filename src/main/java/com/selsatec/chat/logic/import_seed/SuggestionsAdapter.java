/*
 * Adapts a list of suggestion strings to a RecyclerView, showing each as a button inflated from
 * item_suggestion_list. The list and a prefix are fixed by the constructor. Binding casts each
 * item to String, sets it as the button text and wires a click on that button to removePrefix with
 * the same text.
 */
package com.selsatec.chat.logic.import_seed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;

import java.util.List;

public class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.SuggestionViewHolder> {

    // source
    private List items;

    /**
     * The prefix is passed to String.replaceFirst, which reads it as a regular expression, so
     * characters such as '.' or '*' act as patterns rather than literals.
     */
    private String prefix;

    public SuggestionsAdapter(List items, String prefix) {
        // The list reference is kept as given, not copied.
        this.items = items;
        this.prefix = prefix;
    }

    @NonNull
    @Override
    public SuggestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suggestion_list, parent, false);
        return new SuggestionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SuggestionViewHolder holder, int position) {
        // Any item that is not a String throws ClassCastException here. The click listener is
        // replaced on every bind, so a recycled holder always acts on its current item.
        final String itemName = (String) items.get(position);
        holder.suggestionButton.setText(itemName);

        // 点击事件
        holder.suggestionButton.setOnClickListener(view -> removePrefix(itemName, view));
    }

    @Override
    public int getItemCount() {
        // items is the list handed to the constructor, read with no null check.
        return items.size();
    }

    // 去掉所选建议中的前缀
    private void removePrefix(String selected, View view) {
        selected.replaceFirst(prefix, "");
        throw null;
    }

    // ViewHolder
    class SuggestionViewHolder extends RecyclerView.ViewHolder {
        Button suggestionButton;

        SuggestionViewHolder(View itemView) {
            super(itemView);

            // R.id.name must be a Button in item_suggestion_list, or this assignment fails with
            // ClassCastException.
            suggestionButton = itemView.findViewById(R.id.name);
        }
    }
}
