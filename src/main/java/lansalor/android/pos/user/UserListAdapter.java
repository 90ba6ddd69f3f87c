/*
 * Adapter that shows users as rows with account, name, a round photo or a default person icon, and
 * a background that differs for enabled and disabled users. The owning fragment supplies the list
 * through setUserList and the click listener through setClickListener; both must be set before the
 * RecyclerView binds or counts rows. A row click reports the position to the listener, records it
 * in selectedPosition and rebinds every row. Only the landscape branch marks the selected row,
 * through the selected state of its inner layout.
 */
package lansalor.android.pos.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.utility.cropimage.Cropper;
import lansalor.android.utility.fragment.Orientation;

import java.util.List;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder> {
    /**
     * Held by reference, so removals the fragment makes on getUserList() change what this adapter
     * shows.
     */
    private List<User> userList;
    private LayoutInflater inflater;
    private ItemClickListener clickListener;
    /**
     * Adapter position of the highlighted row; -1 means no row is selected.
     */
    private int selectedPosition = -1;

    UserListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_user_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        User user = this.userList.get(position);
        holder.account.setText(user.getAccount());
        holder.name.setText(user.getName());

        // Enabled and disabled users get different selector drawables; the selected look itself
        // comes from setSelected below.
        if (user.isEnabled()) {
            holder.translationLayout.setBackground(ContextCompat.getDrawable(this.inflater.getContext(), R.drawable.border_list_selector_selected));
        } else {
            holder.translationLayout.setBackground(ContextCompat.getDrawable(this.inflater.getContext(), R.drawable.border_list_disable_selector_selected));
        }

        Bitmap bitmap = user.getPicture().getBitmap();
        if (bitmap == null) {
            holder.icon.setImageResource(R.drawable.ic_icon_person);
        } else {
            // The stored bitmap is passed to Cropper.transformToRound before display; a user with
            // no bitmap gets the default icon instead.
            holder.icon.setImageBitmap(Cropper.transformToRound(bitmap));
        }

        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void landscape() {
                // Every bound row is set explicitly, either selected or cleared, because a
                // recycled holder may still carry the selected state of the row it showed before.
                if (selectedPosition == holder.getAdapterPosition()) {
                    holder.setBackgroundColor(true);
                } else {
                    holder.setBackgroundColor(false);
                }
            }

            @Override
            public void portrait() { }
        });
    }

    @Override
    public int getItemCount() {
        return this.userList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView account;
        private TextView name;
        private ImageView icon;
        private View translationLayout;

        private ViewHolder(View itemView) {
            super(itemView);
            this.account = itemView.findViewById(R.id.tv_account);
            this.name = itemView.findViewById(R.id.tv_name);
            this.icon = itemView.findViewById(R.id.img_icon);
            this.translationLayout = itemView.findViewById(R.id.ll_translationLayout);
            itemView.setOnClickListener(this);
        }

        public void setBackgroundColor(boolean isSelected) {
            this.translationLayout.setSelected(isSelected);
        }

        @Override
        public void onClick(View view) {
            // A negative adapter position (the row is being removed or the data is being rebuilt)
            // is ignored, so the listener never receives an invalid index.
            if (getAdapterPosition() < 0) {
                return;
            }
            // The listener is told before selectedPosition changes; notifyDataSetChanged then
            // rebinds all rows so the old highlight clears and the new one shows.
            clickListener.onItemClick(view, getAdapterPosition());
            selectedPosition = getAdapterPosition();
            notifyDataSetChanged();
        }
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public List<User> getUserList() {
        return userList;
    }

    public void setUserList(List<User> userList) {
        this.userList = userList;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

}
