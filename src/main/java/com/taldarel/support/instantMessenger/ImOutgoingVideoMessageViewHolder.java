/*
 * Binds an outgoing chat video message into a chatkit bubble. The constructor finds the thumbnail,
 * play-icon, icon-background and loading-overlay views, rounds three of them, and fixes the
 * thumbnail height from a bubble size computed once from the screen width. onBind then shows one
 * of two states. When the message's video URL is the "NOTSET" marker it shows a loading state.
 * Otherwise it shows a video thumbnail fitted by ImHelper, with a tinted icon over it. Every
 * drawing step reads the shared bubble width and height, so calculateDefaultBubbleSize has to run
 * before setBubbleHeight and before any bind.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldarel.PTDApplicationClass;
import com.taldarel.R;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.RoundedImageView;

public class ImOutgoingVideoMessageViewHolder extends MessageHolders.BaseOutcomingMessageViewHolder<ImMessage> {
    ImRoundedImageView videoThumbView;
    ImRoundedImageView videoIconOverlay;
    ImRoundedImageView videoIconOverlayBackground;
    Context mContext;
    View itemView;
    Integer defaultBubbleWidth;
    Integer defaultBubbleHeight;
    TextView videoLoadingOverlay;

    public ImOutgoingVideoMessageViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        mContext = itemView.getContext();

        videoLoadingOverlay = itemView.findViewById(R.id.videoLoadingOverlay);
        videoThumbView = itemView.findViewById(R.id.videoThumb);
        videoIconOverlay = itemView.findViewById(R.id.videoIconOverlay);
        videoIconOverlayBackground = itemView.findViewById(R.id.videoIconOverlayBackground);

        roundCorners(videoThumbView);
        roundCorners(videoIconOverlayBackground);
        roundCorners(videoIconOverlay);

        // Must come before setBubbleHeight, which reads defaultBubbleHeight; reversed, the height
        // would still be a null Integer and unboxing it would throw.
        calculateDefaultBubbleSize();
        setBubbleHeight();
    }

    @Override
    public void onBind(ImMessage message) {
        super.onBind(message);

        // Adds a red check mark to the time text only for messages the counterparty has seen; time
        // is the base holder's view, already filled by super.onBind.
        if (message.getSeenByCounterparty())
            time.setText(getTimeWithCheck());

        // "NOTSET" marks a video whose path is not known yet; a translucent placeholder of bubble
        // size is drawn with the loading text, and both icon layers are hidden.
        if (message.getVideoMediaUrl().equals("NOTSET")) {
            videoThumbView.setColorFromNewBitmap(R.color.ptd_black_trans1, defaultBubbleWidth, defaultBubbleHeight);
            videoLoadingOverlay.setVisibility(View.VISIBLE);
            videoIconOverlay.setVisibility(View.GONE);
            videoIconOverlayBackground.setVisibility(View.GONE);
        } else {
            setUpVideoIcon();
            videoIconOverlayBackground.setColorFromNewBitmap(R.color.ptd_black_trans_light, defaultBubbleWidth, defaultBubbleHeight);
            videoLoadingOverlay.setVisibility(View.GONE);
            videoIconOverlay.setVisibility(View.VISIBLE);
            videoIconOverlayBackground.setVisibility(View.VISIBLE);

            // MINI_KIND asks for a reduced-size frame; the call returns null when no frame can be
            // read from the path.
            Bitmap thumbBitmap = ThumbnailUtils.createVideoThumbnail(message.getVideoMediaUrl(),
                    MediaStore.Images.Thumbnails.MINI_KIND);

            // Sized with the same bubble dimensions as the icon background, so the layers line up.
            thumbBitmap = ImHelper.getThumbOnBlackForBubble(thumbBitmap, defaultBubbleWidth, defaultBubbleHeight);

            videoThumbView.setImageBitmap(thumbBitmap);
        }
    }

    public Spanned getTimeWithCheck() {
        int checkColor = PTDApplicationClass.getApplicationResources().getColor(R.color.ptd_red);
        // toHexString of an opaque ARGB int gives 8 hex digits and substring(2) drops the alpha
        // pair, e.g. 0xFFCC0000 -> "ffcc0000" -> "#cc0000".
        String checkColorHex = "#" + Integer.toHexString(checkColor).substring(2);

        // &#10003; is a check mark and &#9; a tab inside pre, spacing the mark from the existing
        // time text.
        return Html.fromHtml("<font color=\"" + checkColorHex + "\">  &#10003;</font><pre>&#9;</pre>" + time.getText());
    }

    public void roundCorners(RoundedImageView thisView) {
        // setCorners receives dimen resource ids; the third corner gets 0, so that corner stays
        // square. The cast assumes the view is an ImRoundedImageView.
        if (thisView != null && thisView instanceof RoundedImageView)
            ((ImRoundedImageView) thisView).setCorners(R.dimen.message_bubble_corners_radius,
                    R.dimen.message_bubble_corners_radius,
                    0,
                    R.dimen.message_bubble_corners_radius);
    }

    public void setUpVideoIcon() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            videoIconOverlay.getDrawable().setColorFilter(mContext.getColor(R.color.ptd_light_grey), PorterDuff.Mode.SRC_IN);
        } else {
            videoIconOverlay.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.ptd_light_grey), PorterDuff.Mode.SRC_IN);
        }

        // A quarter of the bubble width on every side, e.g. width 400 px gives 100 px each,
        // shrinking the icon to the middle half.
        Integer videoIconPadding = (int) (defaultBubbleWidth * 0.25);

        videoIconOverlay.setPadding(videoIconPadding, videoIconPadding, videoIconPadding, videoIconPadding);
    }

    public void calculateDefaultBubbleSize() {
        // Uses the whole display width, not the width of the parent view.
        Integer widthPx = Resources.getSystem().getDisplayMetrics().widthPixels;
        Integer marginPx = (int) mContext.getResources().getDimension(R.dimen.im_no_avatar_message_bubble_margin);
        // Two 16 px margins and the no-avatar margin are removed and the rest halved, e.g. 1080 px
        // screen and 48 px margin: (1080 - 32 - 48) / 2 = 500.
        defaultBubbleWidth = (widthPx - 16 - 16 - marginPx) / 2;
        // Integer division runs before the multiply: 500 / 4 * 3 = 375, a roughly 4:3 bubble.
        defaultBubbleHeight = defaultBubbleWidth / 4 * 3;
    }

    private void setBubbleHeight() {
        ViewGroup.LayoutParams layoutParams = videoThumbView.getLayoutParams();
        layoutParams.height = defaultBubbleHeight;
        videoThumbView.setLayoutParams(layoutParams);
    }
}
