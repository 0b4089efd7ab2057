/*
 * Shows a reference table of noise levels, one row per range, with its value, definition and
 * effect on hearing, all taken from string resources. initData fills the shared list before the
 * adapter is attached, so no change notification is needed. The adapter adds one spacer row after
 * the last entry.
 */
package com.meizu.flyme.toolbox.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.flyme.toolbox.R;
import com.meizu.flyme.toolbox.model.Standard;

import java.util.ArrayList;
import java.util.List;

public class DecibelLevelActivity extends FuncBaseActivity {
    /**
     * Shared with the adapter by reference; rows appear in the order initData adds them.
     */
    private final List<Standard> mStandards = new ArrayList<>();
    private RecyclerView mRecyclerView;

    @Override
    public String getClassName() {
        return DecibelLevelActivity.class.getName();
    }

    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_decibel_level);
        View content = findViewById(R.id.base_content);
        // The content starts below the toolbar, which sits below the status bar, once both are laid out.
        content.post(() -> content.setPadding(0, getToolbarAndStatusBarHeight(), 0, 0));
        mRecyclerView = findViewById(R.id.decibel_standard_recyclerview);
        setTitle(R.string.decibel_standard);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.decibel_standard);
        }
        initData();
        
        LinearLayoutManager mLinear = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLinear);
        mRecyclerView.setAdapter(new StandardAdapter(this, mStandards));
    }

    /**
     * Renders one row per Standard plus one final spacer row, choosing the layout by position.
     */
    static class StandardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Standard> mData;
        private final Context mContext;
        private static final int VIEW_TYPE_CONTENT = 1;
        private static final int VIEW_TYPE_SPACE = 2;

        public StandardAdapter(@NonNull Context context, @NonNull List<Standard> data) {
            mContext = context;
            mData = data;
        }

        @Override
        public int getItemCount() {
            // The extra item is the trailing spacer, so seven standards give eight items.
            return mData.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position equal to the list size is a spacer; with seven entries that is
            // position 7.
            return (position < mData.size())? VIEW_TYPE_CONTENT : VIEW_TYPE_SPACE;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Spacer holders carry no data, and this check also keeps mData.get from receiving the
            // out-of-range spacer position.
            if (holder instanceof MyViewHolder) {
                Standard standard = mData.get(position);
                ((MyViewHolder) holder).mValue.setText(standard.getValue());
                ((MyViewHolder) holder).mDefine.setText(standard.getDefine());
                ((MyViewHolder) holder).mDamage.setText(standard.getDamage());
            }
        }

        @Override
        public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_CONTENT) {
                // attachToRoot is false because RecyclerView attaches the row itself, while the
                // parent still supplies the layout params.
                View view = LayoutInflater.from(mContext).inflate(R.layout.standard_item,
                        parent ,false);
                return new StandardAdapter.MyViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mz_list_title_space_item, parent,
                        false);
                return new StandardAdapter.SpaceViewHolder(view);
            }
        }

        static class MyViewHolder extends RecyclerView.ViewHolder {
            private final TextView mValue;
            private final TextView mDefine;
            private final TextView mDamage;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                mValue = itemView.findViewById(R.id.standard_value);
                mDefine = itemView.findViewById(R.id.standard_define);
                mDamage = itemView.findViewById(R.id.standard_damage);
            }
        }

        /**
         * Holds the spacer row, which needs no view lookups.
         */
        static class SpaceViewHolder extends RecyclerView.ViewHolder {
            public SpaceViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Adds seven entries, each built from a value, definition and damage string resource id; this
     * order is the display order.
     */
    private void initData() {
        mStandards.add(new Standard(R.string.zero_twenty_value, R.string.zero_twenty_define, R.string.zero_twenty_damage));
        mStandards.add(new Standard(R.string.twenty_forty_value, R.string.twenty_forty_define, R.string.twenty_forty_damage));
        mStandards.add(new Standard(R.string.forty_sixty_value, R.string.forty_sixty_define, R.string.forty_sixty_damage));
        mStandards.add(new Standard(R.string.sixty_seventy_value, R.string.sixty_seventy_define, R.string.sixty_seventy_damage));
        mStandards.add(new Standard(R.string.seventy_ninety_value, R.string.seventy_ninety_define, R.string.seventy_ninety_damage));
        mStandards.add(new Standard(R.string.ninety_hungrey_value, R.string.ninety_hungrey_define, R.string.ninety_hungrey_damage));
        mStandards.add(new Standard(R.string.hungrey_1_2hungrey_value, R.string.hungrey_1_2hungrey_define, R.string.hungrey_1_2hungrey_damage));
    }
}
