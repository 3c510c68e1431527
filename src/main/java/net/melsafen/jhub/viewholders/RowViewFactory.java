/*
 * Turns the integer view types of paged lists into grid spans, inflated row holders and bound
 * data. An adapter asks getSpanSize how many cells a type takes, asks createViewHolder for a
 * holder built on that type's layout, and then calls bindViewHolder to push a model into the
 * holder. bindViewHolder picks its branch from the holder's class, so the type chosen at creation
 * decides how the item is later cast. Types createViewHolder does not handle go to
 * createAdsViewHolder, which falls back to an empty ProgressHolder. createTitleViewHolder and
 * bindAdsPosition are a separate pair for positioned ad slides, and bindAds binds a bare SonAds.
 */
package net.melsafen.jhub.viewholders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.melsafen.jhub.R;
import net.melsafen.jhub.entities.DisplayContact;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonAccountRow;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonBought;
import net.melsafen.jhub.json.SonCategoryRow;
import net.melsafen.jhub.json.SonComment;
import net.melsafen.jhub.json.SonCommentSummary;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonProducer;
import net.melsafen.jhub.json.SonRedeem;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.json.SonReviewSummary;
import net.melsafen.jhub.json.SonVAS;
import net.melsafen.jhub.json.SonWiki;
import net.melsafen.jhub.jstore.model.CloudMessageData;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.AppItem;
import net.melsafen.jhub.util.DataHolder;
import net.melsafen.jhub.util.PendingMessage;
import net.melsafen.jhub.util.UpdateResult;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

/**
 * Has no fields and only static methods, so the view-type numbers are the only link between its
 * methods. A type added to one switch but not the others gets the full-width default span or the
 * empty fallback holder.
 */
public class RowViewFactory {

    /**
     * Returns the span for the item at position, using the type from pagedAdapter.getItemViewType.
     * Types in the first group return the value of the grid manager's getSpanCount(). Types in the second
     * group take one cell. Any other type spans the full width. That includes several types
     * createViewHolder builds, such as 7, 8, 13 to 16, 555 and 2220.
     */
    public static int getSpanSize(int position, PagedAdapter pagedAdapter, AutofitGridRecyclerView autofitGridRecyclerView) {
        // The type is asked from the adapter rather than passed in. This ties the span to the same
        // type the adapter hands to createViewHolder for this position.
        int itemType = pagedAdapter.getItemViewType(position);
        // Only the single-cell group below changes the result. The listed full-width group and the
        // default both return the manager's span count.
        switch (itemType) {
            // rows spanning the full grid width
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 17:
            case 18:
            case 19:
            case 20:
            case 111:
            case 112:
            case 113:
            case 114:
            case 124:
            case 134:
            case 465:
            case 777:
            case 846:
            case 910:
            case 1001:
            case 9876:
            case 9999:
            // 221 to 223 are the comment rows createViewHolder builds as CommentPreviewViewHolder,
            // RootCommentViewHolder and MarketCommentViewHolder.
            case 221:
            case 222:
            case 223:
            // 557 to 564 are ad types built in createAdsViewHolder. Each of them fills the row
            // like the other ad types 10 to 12, 124, 134, 846 and 910.
            case 557:
            case 558:
            case 559:
            case 560:
            case 561:
            case 562:
            case 563:
            case 564:
                // The count is read from the grid's manager on every call rather than cached, so a
                // full-width row follows whatever column count the manager reports at that moment.
                // With a count of 3, a type 111 row fills all 3 cells.
                return autofitGridRecyclerView.getManager().getSpanCount();
            // With a span count of 3, three consecutive type 21 rows share one line, while a row
            // of any type in the first group takes a line alone. A type 21 row directly followed
            // by a type 111 row leaves two empty cells, because the full-width row starts a new
            // line.
            case 21:
            case 336:
            case 440:
            case 550:
            case 660:
            case 707:
            case 999:
            case 4440:
            case 5550:
            // 330 to 334 build StoreItemViewHolder, ThumbViewHolder, DownloadHolder,
            // ItemCardViewHolder and UserViewHolder, and 444 to 447 build the four follow holders.
            // Each of these takes one cell, so their lists fill the grid's columns side by side.
            case 330:
            case 331:
            case 332:
            case 333:
            case 334:
            case 444:
            case 445:
            case 446:
            case 447:
                return 1;

            default:
                // Unlisted types land here and take the full width, so every new single-cell type
                // needs its own case above.
                return autofitGridRecyclerView.getManager().getSpanCount();
        }
    }

    /**
     * Maps the ad view types to holders. createViewHolder reaches it through its default, so every
     * type that switch does not list ends up here. Every path returns a new holder, and any type
     * with no case gets a ProgressHolder on merge_empty. The listener is passed on only to
     * AdsBannerViewHolder, HintHolder and AdsRowViewHolder; the other holders receive just the
     * inflated view.
     */
    public static BaseHolder createAdsViewHolder(Context context, ViewGroup parent, int viewType, Object listener) {
        View view;
        switch (viewType) {
            case 124:
                // Inflating with the parent but attachToRoot false lets the layout's own size
                // parameters be resolved against the parent without adding the view to it. The
                // RecyclerView attaches the view itself when it lays out the row, and every
                // inflate in this class follows that pattern.
                view = LayoutInflater.from(context).inflate(R.layout.merge_ads_item_journal, parent, false);
                return new AdsBannerViewHolder(view, listener);
            case 134:
                view = LayoutInflater.from(context).inflate(R.layout.merge_ads_journal, parent, false);
                return new AdsHolder(view);
            case 846:
                view = LayoutInflater.from(context).inflate(R.layout.merge_ads_picture_round, parent, false);
                // Type 846 builds an AspectRowViewHolder here, while createTitleViewHolder builds
                // an AdSlideViewHolder on the same merge_ads_picture_round layout. Which factory
                // is called decides which bind method will serve the holder.
                return new AspectRowViewHolder(view);
            case 910:
                view = LayoutInflater.from(context).inflate(R.layout.merge_ads_picture, parent, false);
                return new AdPictureViewHolder(view);
            // Type 10 reuses the merge_ads_picture layout of type 910 but builds AdBaseViewHolder.
            // The two therefore bind through different branches of bindViewHolder even though they
            // share a layout.
            case 10:
                view = LayoutInflater.from(context).inflate(R.layout.merge_ads_picture, parent, false);
                return new AdBaseViewHolder(view);
            case 11:
                // Types 11, 12, 557, 558 and 559 all inflate merge_ads_list, and only the holder
                // class differs. bindViewHolder and bindAds give each of these five holders the ad
                // row together with the response message.
                view = LayoutInflater.from(context).inflate(R.layout.merge_ads_list, parent, false);
                return new PlainViewHolder(view);
            case 12:
                view = LayoutInflater.from(context).inflate(R.layout.merge_ads_list, parent, false);
                return new AdsGridHolder(view);
            case 559:
                view = LayoutInflater.from(context).inflate(R.layout.merge_ads_list, parent, false);
                return new ToggleViewHolder(view);
            case 558:
                view = LayoutInflater.from(context).inflate(R.layout.merge_ads_list, parent, false);
                return new AdsListHolder(view);
            case 557:
                view = LayoutInflater.from(context).inflate(R.layout.merge_ads_list, parent, false);
                return new AdsRecyclerHolder(view);
            case 562:
                // 561 and 562 reuse the horizontal recycle row layout that createViewHolder also
                // gives to types 2, 4, 5, 114 and 115. Their holders are the only ad holders bound
                // with getAdsRowRow instead of getAdsRow.
                view = LayoutInflater.from(context).inflate(R.layout.merge_shop_horizontal_recycle_row, parent, false);
                return new HintHolder(view, listener);
            case 563:
                view = LayoutInflater.from(context).inflate(R.layout.merge_ads_nested_list, parent, false);
                return new ParallaxViewHolder(view);
            case 561:
                view = LayoutInflater.from(context).inflate(R.layout.merge_shop_horizontal_recycle_row, parent, false);
                return new AdsRowViewHolder(view, listener);
            case 560:
                view = LayoutInflater.from(context).inflate(R.layout.merge_ads_title_picture, parent, false);
                // Type 560 yields AdViewHolder here but TitledAdSlideViewHolder in
                // createTitleViewHolder, both on merge_ads_title_picture.
                return new AdViewHolder(view);
            case 564:
                view = LayoutInflater.from(context).inflate(R.layout.merge_ads_category_nested_list, parent, false);
                return new AdsViewHolder(view);
            default:
                // Unknown types still get a holder instead of null. The empty layout keeps the
                // list position filled, and bindViewHolder has no ProgressHolder branch, so the
                // row stays blank.
                view = LayoutInflater.from(context).inflate(R.layout.merge_empty, parent, false);
                return new ProgressHolder(view);
        }
    }

    /**
     * Builds the holder for one view type. Each holder that takes a listener gets itemListener
     * cast to its own interface, so the caller must pass a listener of that interface for the
     * types its list shows, or the cast throws ClassCastException. data is dereferenced only for
     * types 13, 15, 555, 8, 551, 2220 and 334. Every path returns a new holder, because the
     * default delegates to createAdsViewHolder and that method has its own fallback.
     */
    public static BaseHolder createViewHolder(Object itemListener, Context context, ViewGroup itemsView, int type, DataHolder data) {
        View inflate;
        switch (type) {
            case 2:
                // This horizontal recycle row layout is shared by six types in this switch and two
                // in createAdsViewHolder. The holder class alone sets how each one binds.
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_shop_horizontal_recycle_row, itemsView, false);
                return new CategoryRowViewHolder(inflate);
            case 9:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_inline_progress, itemsView, false);
                // Types 9 and 0 yield a plain BaseHolder. No branch in bindViewHolder matches it,
                // so the inflated layout is shown as is.
                return new BaseHolder(inflate);
            case 3:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_shop_grid_recycle_row, itemsView, false);
                return new GridViewHolder(inflate);
            case 5:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_shop_horizontal_recycle_row, itemsView, false);
                // Types 4 and 5 are built with a null listener. bindViewHolder then unwraps their
                // account row from a SonComplexRow and passes false as the first argument, unlike
                // type 114, which takes a SonAccountRow directly and passes true.
                return new AccountRowViewHolder(inflate, null);
            case 4:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_shop_horizontal_recycle_row, itemsView, false);
                return new AccountGridRowHolder(inflate, null);
            case 1:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_shop_title_row, itemsView, false);
                return new CategoryTitleViewHolder(inflate);
            case 7:
                // The layout depends on the marketId string resource. When it equals "2" the chart
                // holder on comment_rating_row is used, and any other value gives the bar holder.
                // Both later receive the same SonCommentSummary in bindViewHolder.
                if(context.getString(R.string.marketId).equals("2")){
                    inflate = LayoutInflater.from(context).inflate(R.layout.comment_rating_row, itemsView, false);
                    return new CommentSummaryChartHolder(inflate);
                } else {
                    inflate = LayoutInflater.from(context).inflate(R.layout.ph_comment_rating_row, itemsView, false);
                    return new CommentSummaryBarHolder(inflate);
                }
            case 6:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_dwall, itemsView, false);
                return new EnterWallViewHolder(inflate);

            case 0:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_line_separator, itemsView, false);
                return new BaseHolder(inflate);

            case 14:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_row_diwal_user_info, itemsView, false);
                return new AccountHolder(inflate);

            case 13:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_inline_comment_order, itemsView, false);
                // The label is read from data only here, when the holder is built. bindViewHolder
                // passes no label and only calls updateOrderLabel.
                return new OrderHolder(inflate, (OrderHolder.OrderListener) itemListener, data.getLabel());

            case 15:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_inline_comment_order, itemsView, false);
                // Type 15 uses the same layout, listener interface and label as type 13 but builds
                // SortButtonHolder. bindViewHolder tests SortButtonHolder before OrderHolder.
                return new SortButtonHolder(inflate, (OrderHolder.OrderListener) itemListener, data.getLabel());

            case 17:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_list_header, itemsView, false);
                return new CoverViewHolder(inflate);

            case 18:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_update_time, itemsView, false);
                // Types 18 and 19 cast the listener to different interfaces, so a list that shows
                // both needs a listener implementing UpdateTimeListener and UpdateListener.
                return new UpdateTimeViewHolder(inflate, (UpdateTimeViewHolder.UpdateTimeListener) itemListener);

            case 19:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_update_action, itemsView, false);
                return new UpdateSummaryViewHolder(inflate, (UpdateSummaryViewHolder.UpdateListener) itemListener);

            case 20:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_update_check_notify, itemsView, false);
                return new SettingsViewHolder(inflate);

            case 21:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_update_activity, itemsView, false);
                return new DownloadViewHolder(inflate, (DownloadViewHolder.DownloadListener) itemListener);

            case 465:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_market_new_update, itemsView, false);
                return new EnterAppHolder(inflate);

            case 555:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_row_diwal_action, itemsView, false);
                // The follow items come from data at creation time; bindViewHolder later passes
                // only the SonFollow item.
                return new FollowViewHolder(inflate, (FollowViewHolder.FollowActionListener) itemListener, data.getItems());

            case 111:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_comment_answer_row, itemsView, false);
                // 111, 112 and 113 share merge_comment_answer_row and the CommentListener
                // interface. On binding, only the type 111 holder also receives the response
                // message; the other two get the comment and the response code.
                return new CommentViewHolder(inflate, (RootCommentViewHolder.CommentListener) itemListener);
            case 8:
                inflate = LayoutInflater.from(context).inflate(R.layout.review_summary_row, itemsView, false);
                // Types 8, 551 and 2220 take the inflater from data at creation instead of the
                // context's LayoutInflater.
                return new ReviewSummaryHolder(inflate, data.getInflater());
            case 113:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_comment_answer_row, itemsView, false);
                return new WallReplyViewHolder(inflate, (RootCommentViewHolder.CommentListener) itemListener);
            case 112:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_comment_answer_row, itemsView, false);
                return new CommentItemHolder(inflate, (RootCommentViewHolder.CommentListener) itemListener);
            case 114:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_shop_horizontal_recycle_row, itemsView, false);
                // Types 114 and 115 cast the listener to UserFollowViewHolder.AccountListener. On
                // binding, their item must be a SonAccountRow itself, not a SonComplexRow.
                return new AccountCardHolder(inflate, (UserFollowViewHolder.AccountListener) itemListener);
            case 115:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_shop_horizontal_recycle_row, itemsView, false);
                return new WallAccountGridRowHolder(inflate, (UserFollowViewHolder.AccountListener) itemListener);
            case 888:
                // row_diwal is shared by types 888, 777, 224, 1000 and 223, each with its own
                // holder and its own model in bindViewHolder: SonWiki for 888 and 777, SonComment
                // for 224 and 223, SonBought for 1000.
                inflate = LayoutInflater.from(context).inflate(R.layout.row_diwal, itemsView, false);
                return new WikiViewHolder(inflate);
            case 777:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_diwal, itemsView, false);
                return new ItemWikiViewHolder(inflate);
            case 224:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_diwal, itemsView, false);
                return new WallCommentViewHolder(inflate, (RootCommentViewHolder.CommentListener) itemListener);
            case 9990:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_chat, itemsView, false);
                return new ChatViewHolder(inflate);

            case 707:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_list_my_clip, itemsView, false);
                // Type 707 needs a DeleteListener. When bound, it receives the SonItem and the
                // response message.
                return new ManagedItemViewHolder(inflate, (ManagedItemViewHolder.DeleteListener) itemListener);
            case 550:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_list_clip, itemsView, false);
                return new ClipCardViewHolder(inflate);
            case 440:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_card_vision, itemsView, false);
                return new MovieViewHolder(inflate);
            case 5550:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_camp_card_vision, itemsView, false);
                // Types 5550 and 4440 are the only ones bound with data.getCancelled(), besides
                // the item and the message.
                return new DescriptionHolder(inflate);
            case 4440:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_camp_card_horizontal, itemsView, false);
                return new ExtendedDescriptionHolder(inflate);
            case 551:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_diwal_review, itemsView, false);
                // 551 and 2220 both take a CommentListener and the inflater from data, and both
                // bind a SonReview with the response code. Only type 2220 also receives the
                // message.
                return new ReviewDetailsHolder(inflate, (RootCommentViewHolder.CommentListener) itemListener, data.getInflater());
            case 2220:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_review_list, itemsView, false);
                return new ReviewHolder(inflate, (RootCommentViewHolder.CommentListener) itemListener, data.getInflater());

            case 333:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_card_horizontal, itemsView, false);
                return new ItemCardViewHolder(inflate);
            case 666:
                inflate = LayoutInflater.from(context).inflate(R.layout.merge_empty_notif, itemsView, false);
                // AddFriendsViewHolder is bound by calling showAddFriends and takes no model from
                // the list.
                return new AddFriendsViewHolder(inflate);

            case 334:

                inflate = LayoutInflater.from(context).inflate(R.layout.row_follower_following, itemsView, false);
                // getFlag is read once, here; bindViewHolder later passes only the SonAccount.
                return new UserViewHolder(inflate, data.getFlag(), (UserViewHolder.UserListener) itemListener);
            case 16:

                inflate = LayoutInflater.from(context).inflate(R.layout.dwall_add_friends, itemsView, false);
                return new SearchUserHolder(inflate);
            case 444:

                inflate = LayoutInflater.from(context).inflate(R.layout.row_follower_following, itemsView, false);
                // 444 to 447 reuse the follower layout of type 334 and all take a
                // ProfileFollowViewHolder.FollowActionListener. Each binds a SonFollow, while type
                // 334 binds a SonAccount.
                return new FollowingViewHolder(inflate, (ProfileFollowViewHolder.FollowActionListener) itemListener);

            case 447:

                inflate = LayoutInflater.from(context).inflate(R.layout.row_follower_following, itemsView, false);
                return new FollowSentViewHolder(inflate, (ProfileFollowViewHolder.FollowActionListener) itemListener);

            case 446:

                inflate = LayoutInflater.from(context).inflate(R.layout.row_follower_following, itemsView, false);
                return new FollowBlockHolder(inflate, (ProfileFollowViewHolder.FollowActionListener) itemListener);
            case 445:

                inflate = LayoutInflater.from(context).inflate(R.layout.row_follower_following, itemsView, false);
                return new FollowHolder(inflate, (ProfileFollowViewHolder.FollowActionListener) itemListener);

            case 660:

                inflate = LayoutInflater.from(context).inflate(R.layout.post_item_layout, itemsView, false);
                return new ItemHolder(inflate);

            case 443:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_choose_credit_coupon, itemsView, false);
                // Types 443 and 441 are built here with their own listener interfaces and bind a
                // SonRedeem and a CloudMessageData respectively.
                return new RedeemViewHolder(inflate, (RedeemViewHolder.OnRedeemClickListener) itemListener);
            case 441:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_cloud_message, itemsView, false);
                return new CloudMessageHolder(inflate, (CloudMessageHolder.CloudMessageListener) itemListener);

            case 332:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_download_list, itemsView, false);
                // Types 332 and 331 cast the listener to CancelListener and ThumbListener. They
                // bind a Dwn and an AppItem, the only non-Son models besides chat and update rows.
                return new DownloadHolder(inflate, (DownloadHolder.CancelListener) itemListener);

            case 331:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_installed_apps, itemsView, false);
                return new ThumbViewHolder(inflate, (ThumbViewHolder.ThumbListener) itemListener);

            case 330:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_card, itemsView, false);
                return new StoreItemViewHolder(inflate);
            case 1000:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_diwal, itemsView, false);
                // Type 1000 inflates row_diwal, not row_bought, which type 999 uses.
                return new BoughtViewHolder(inflate);
            case 999:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_bought, itemsView, false);
                // The type 999 holder is bound with a SonItem and the response code, not the
                // message.
                return new StoreItemHolder(inflate, (StoreItemHolder.OnItemClickListener) itemListener);
            case 1001:
                inflate = LayoutInflater.from(context).inflate(R.layout.vas_list_item, itemsView, false);
                return new VasViewHolder(inflate);

            case 335:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_contact_chooser, itemsView, false);
                // Type 335 is bound with a DisplayContact and data.getHasMore().
                return new ContactViewHolder(inflate, (ContactViewHolder.ContactListener) itemListener);
            case 336:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_search_publishers, itemsView, false);
                return new ProducerViewHolder(inflate);
            case 68:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_chat_other, itemsView, false);
                // Chat types 66 to 72 split by listener. 68 and 70 take a ReportListener, 67 and
                // 69 a MessageClickListener, 72 an AccountActionListener, and 66 and 71 none. All
                // bind a PendingMessage except 72, which binds a SonAccount.
                return new IncomingChatMessageViewHolder(inflate, (IncomingChatMessageViewHolder.ReportListener) itemListener);
            case 221:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_contact_pub_list, itemsView, false);
                return new CommentPreviewViewHolder(inflate);
            case 222:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_comment_list, itemsView, false);
                // Type 222 yields the RootCommentViewHolder that bindViewHolder calls with the
                // comment, the code and the message.
                return new RootCommentViewHolder(inflate, (RootCommentViewHolder.CommentListener) itemListener);

            case 223:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_diwal, itemsView, false);
                return new MarketCommentViewHolder(inflate, (RootCommentViewHolder.CommentListener) itemListener);


            case 67:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_chat_me, itemsView, false);
                return new ChatMessageViewHolder(inflate, (ChatMessageViewHolder.MessageClickListener) itemListener);
            case 70:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_chat_content_other, itemsView, false);
                return new ItemViewHolder(inflate, (IncomingChatMessageViewHolder.ReportListener) itemListener);
            case 69:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_chat_content_me, itemsView, false);
                return new ThumbItemHolder(inflate, (ChatMessageViewHolder.MessageClickListener) itemListener);
            case 71:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_chat_bulletin, itemsView, false);
                return new MessageViewHolder(inflate);
            case 72:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_user_chat, itemsView, false);
                return new ChatMemberViewHolder(inflate, (ChatMemberViewHolder.AccountActionListener) itemListener);
            case 66:
                inflate = LayoutInflater.from(context).inflate(R.layout.row_chat_info, itemsView, false);
                return new FeedbackHolder(inflate);

            default:
                // The listener is forwarded but data is not. Ad holders read the response only
                // later, when bindViewHolder or bindAds passes its message.
                return createAdsViewHolder(context, itemsView, type, itemListener);

        }
    }

    /**
     * Binds item to holder by testing the holder's class in order. The first matching branch wins
     * and the rest are skipped, so a holder class that extends another listed class must be tested
     * before it. item must be the type cast in the matching branch, or a ClassCastException is
     * thrown. Comment, review, follow, chat and list rows take their model directly. Category,
     * grid, account-row and ads rows take a SonComplexRow and unwrap it. data is read only by
     * branches that call getCode, getMessage, getAccount, getItems, getCancelled or getHasMore. A
     * plain BaseHolder matches no branch and keeps its inflated layout.
     */
    public static void bindViewHolder(BaseHolder holder, Object item, ApiResponse data) {
        // For a row built as type 223, the item must be a SonComment and the response code is
        // passed along with it. Every branch casts item without checking it, so a list position
        // holding, say, a SonComplexRow under a comment holder throws at the cast.
        if (holder instanceof MarketCommentViewHolder) {
            ((MarketCommentViewHolder) holder).bind((SonComment) item, data.getCode());
        } else if (holder instanceof CommentItemHolder) {
            ((CommentItemHolder) holder).bindComment((SonComment) item, data.getCode());
        } else if (holder instanceof AccountCardHolder) {
            ((AccountRowViewHolder) holder).bindAccounts(true, (SonAccountRow) item);
        } else if (holder instanceof WallAccountGridRowHolder) {
            ((WallAccountGridRowHolder) holder).bindGrid(true, (SonAccountRow) item);
        } else if (holder instanceof AccountHolder) {
            ((AccountHolder) holder).bind(data.getAccount());
        } else if (holder instanceof FollowViewHolder) {
            ((FollowViewHolder) holder).bind((SonFollow) item);
        } else if (holder instanceof ReviewDetailsHolder) {
            ((ReviewDetailsHolder) holder).bind((SonReview) item, data.getCode());
        } else if (holder instanceof WallCommentViewHolder) {
            ((WallCommentViewHolder) holder).bind((SonComment) item, data.getCode());
        } else if (holder instanceof WikiViewHolder) {
            ((WikiViewHolder) holder).bindWiki((SonWiki) item);
        } else if (holder instanceof WallReplyViewHolder) {
            ((WallReplyViewHolder) holder).bindComment((SonComment) item, data.getCode());
        } else if (holder instanceof BoughtViewHolder) {
            ((BoughtViewHolder) holder).bindBought((SonBought) item);
        } else if (holder instanceof ChatViewHolder) {
            ((ChatViewHolder) holder).loadChatIcon();
        } else if (holder instanceof AddFriendsViewHolder) {
            ((AddFriendsViewHolder) holder).showAddFriends();
        } else if (holder instanceof SearchUserHolder) {
            // nothing to bind
        } else if (holder instanceof AccountRowViewHolder) {
            ((AccountRowViewHolder) holder).bindAccounts(false, ((SonComplexRow) item).getAccountRow());
        } else if (holder instanceof AccountGridRowHolder) {
            ((AccountGridRowHolder) holder).bindGrid(false, ((SonComplexRow) item).getAccountRow());
        } else if (holder instanceof CategoryRowViewHolder) {
            // The category row and the row's item type both come from the same SonComplexRow. The
            // title holder in the next branch gets the row alone.
            SonCategoryRow row = ((SonComplexRow) item).getCategoryRow();
            ((CategoryRowViewHolder) holder).bindRow(row, ((SonComplexRow) item).getItemType());
        } else if (holder instanceof CategoryTitleViewHolder) {
            SonCategoryRow row = ((SonComplexRow) item).getCategoryRow();
            ((CategoryTitleViewHolder) holder).bind(row);
        } else if (holder instanceof GridViewHolder) {
            ((GridViewHolder) holder).bindItems(((SonComplexRow) item).getItemType(), ((SonComplexRow) item).getContentType(), ((SonComplexRow) item).getSonItems());
        } else if (holder instanceof StoreItemViewHolder) {
            // The content type here comes from the SonItem itself. GridViewHolder instead takes it
            // from SonComplexRow.getContentType.
            SonItem sonItem = ((SonComplexRow) item).getSonItem();
            ((StoreItemViewHolder) holder).bind(sonItem, sonItem.getContentType());
        } else if (holder instanceof EnterWallViewHolder) {
        } else if (holder instanceof EnterAppHolder) {
        } else if (holder instanceof HintHolder) {
            ((HintHolder) holder).bind(((SonComplexRow) item).getAdsRowRow());
        } else if (holder instanceof AdsRowViewHolder) {
            ((AdsRowViewHolder) holder).bind(((SonComplexRow) item).getAdsRowRow());
        } else if (holder instanceof AdViewHolder) {
            // This ad chain has the same holders in the same order as bindAds, but each branch
            // first unwraps the ad from a SonComplexRow with getAdsRow. HintHolder and
            // AdsRowViewHolder, handled just above, read getAdsRowRow instead.
            SonAds ads = ((SonComplexRow) item).getAdsRow();
            ((AdViewHolder) holder).bindAd(ads);
        } else if (holder instanceof AdsHolder) {
            SonAds ads = ((SonComplexRow) item).getAdsRow();
            ((AdsHolder) holder).bindAd(ads);
        } else if (holder instanceof AdsBannerViewHolder) {
            SonAds ads = ((SonComplexRow) item).getAdsRow();
            ((AdsBannerViewHolder) holder).bindAd(ads);
        } else if (holder instanceof AspectRowViewHolder) {
            SonAds ads = ((SonComplexRow) item).getAdsRow();
            ((AspectRowViewHolder) holder).bindAd(ads);
        } else if (holder instanceof AdPictureViewHolder) {
            SonAds ads = ((SonComplexRow) item).getAdsRow();
            ((AdPictureViewHolder) holder).bindAd(ads);
        } else if (holder instanceof AdBaseViewHolder) {
            SonAds ads = ((SonComplexRow) item).getAdsRow();
            ((AdBaseViewHolder) holder).bindAd(ads);
        } else if (holder instanceof PlainViewHolder) {
            // From here, the seven ad holders built on merge_ads_list or the nested lists also
            // receive data.getMessage().
            SonAds ads = ((SonComplexRow) item).getAdsRow();
            ((PlainViewHolder) holder).bindAds(ads, data.getMessage());
        } else if (holder instanceof AdsListHolder) {
            SonAds ads = ((SonComplexRow) item).getAdsRow();
            ((AdsListHolder) holder).bindAds(ads, data.getMessage());
        } else if (holder instanceof AdsViewHolder) {
            SonAds ads = ((SonComplexRow) item).getAdsRow();
            ((AdsViewHolder) holder).bindAds(ads, data.getMessage());
        } else if (holder instanceof ParallaxViewHolder) {
            SonAds ads = ((SonComplexRow) item).getAdsRow();
            ((ParallaxViewHolder) holder).bindAds(ads, data.getMessage());
        } else if (holder instanceof AdsRecyclerHolder) {
            SonAds ads = ((SonComplexRow) item).getAdsRow();
            ((AdsRecyclerHolder) holder).bindAds(ads, data.getMessage());
        } else if (holder instanceof ToggleViewHolder) {
            SonAds ads = ((SonComplexRow) item).getAdsRow();
            ((ToggleViewHolder) holder).bindAds(ads, data.getMessage());
        } else if (holder instanceof AdsGridHolder) {
            // For a row built as type 12, provided no earlier branch matches its holder, the
            // SonComplexRow's getAdsRow() result and data.getMessage() reach
            // AdsGridHolder.bindAds.
            SonAds ads = ((SonComplexRow) item).getAdsRow();
            ((AdsGridHolder) holder).bindAds(ads, data.getMessage());
        } else if (holder instanceof ReviewHolder) {
            ((ReviewHolder) holder).bind((SonReview) item, data.getCode(), data.getMessage());
        } else if (holder instanceof RootCommentViewHolder) {
            ((RootCommentViewHolder) holder).bind((SonComment) item, data.getCode(), data.getMessage());
        } else if (holder instanceof CommentViewHolder) {
            ((CommentViewHolder) holder).bind((SonComment) item, data.getCode(), data.getMessage());
        } else if (holder instanceof CommentSummaryChartHolder) {
            ((CommentSummaryChartHolder) holder).bindSummary((SonCommentSummary) item);
        } else if (holder instanceof CommentSummaryBarHolder) {
            ((CommentSummaryBarHolder) holder).bindSummary((SonCommentSummary) item);
        } else if (holder instanceof ReviewSummaryHolder) {
            ((ReviewSummaryHolder) holder).bind((SonReviewSummary) item);
        } else if (holder instanceof SortButtonHolder) {
            ((SortButtonHolder) holder).updateOrderLabel();
        } else if (holder instanceof OrderHolder) {
            ((OrderHolder) holder).updateOrderLabel();
        } else if (holder instanceof CommentPreviewViewHolder) {
            ((CommentPreviewViewHolder) holder).bindComment((SonComment) item);
        } else if (holder instanceof ThumbViewHolder){
            ((ThumbViewHolder) holder).bindThumb((AppItem) item);
        } else if (holder instanceof DownloadHolder){
            ((DownloadHolder) holder).bindDownload((Dwn) item);
        } else if(holder instanceof DownloadViewHolder){
            ((DownloadViewHolder) holder).bindDownload((UpdateResult)item);
        } else if(holder instanceof UpdateTimeViewHolder){
            ((UpdateTimeViewHolder) holder).bindStatus((UpdateResult)item);
        } else if(holder instanceof UpdateSummaryViewHolder){
            ((UpdateSummaryViewHolder) holder).bindUpdates(data.getItems());
        } else if(holder instanceof SettingsViewHolder){
            ((SettingsViewHolder) holder).refreshValue();
        } else if(holder instanceof CoverViewHolder){
            ((CoverViewHolder) holder).bindCover((SonItem) item);
        } else if(holder instanceof DescriptionHolder){
            ((DescriptionHolder) holder).bind((SonItem) item, data.getMessage(), data.getCancelled());
        } else if(holder instanceof ManagedItemViewHolder){
            ((ManagedItemViewHolder) holder).bindItem((SonItem) item, data.getMessage());
        } else if(holder instanceof ClipCardViewHolder){
            ((ClipCardViewHolder) holder).bindItem((SonItem) item, data.getMessage());
        } else if(holder instanceof MovieViewHolder){
            ((MovieViewHolder) holder).bindItem((SonItem) item, data.getMessage());
        } else if(holder instanceof ExtendedDescriptionHolder){
            ((ExtendedDescriptionHolder) holder).bind((SonItem) item, data.getMessage(), data.getCancelled());
        } else if(holder instanceof ItemCardViewHolder){
            ((ItemCardViewHolder) holder).bindItem((SonItem) item, data.getMessage());
        } else if(holder instanceof ItemHolder){
            ((ItemHolder) holder).bindItem((SonItem) item);
        } else if(holder instanceof CloudMessageHolder){
            ((CloudMessageHolder) holder).bind((CloudMessageData) item);
        } else if(holder instanceof RedeemViewHolder){
            ((RedeemViewHolder)holder).bindRedeem((SonRedeem) item);
        } else if(holder instanceof VasViewHolder)
            ((VasViewHolder)holder).bindVas((SonVAS) item);
        else if(holder instanceof StoreItemHolder)
            ((StoreItemHolder)holder).bind((SonItem) item, data.getCode());

        else if(holder instanceof ItemWikiViewHolder){
            ((ItemWikiViewHolder) holder).bind((SonWiki) item);
        } else if(holder instanceof FollowBlockHolder){
            ((FollowBlockHolder) holder).bindFollow((SonFollow) item);
        } else if(holder instanceof FollowSentViewHolder){
            ((FollowSentViewHolder) holder).bindFollow((SonFollow) item);
        } else if(holder instanceof FollowingViewHolder){
            ((FollowingViewHolder) holder).bindFollow((SonFollow) item);
        } else if(holder instanceof FollowHolder){
            ((FollowHolder) holder).bindFollow((SonFollow) item);
        } else if(holder instanceof UserViewHolder){
            ((UserViewHolder) holder).bindAccount((SonAccount) item);
        } else if(holder instanceof ContactViewHolder){
            ((ContactViewHolder) holder).bindContact((DisplayContact) item, data.getHasMore());
        } else if(holder instanceof ProducerViewHolder){
            ((ProducerViewHolder) holder).bind((SonProducer) item);
        } else if(holder instanceof ItemViewHolder){
            ((ItemViewHolder) holder).bindFeedback((PendingMessage) item);
        } else if(holder instanceof IncomingChatMessageViewHolder){
            ((IncomingChatMessageViewHolder) holder).bindFeedback((PendingMessage) item);
        } else if(holder instanceof ThumbItemHolder){
            ((ThumbItemHolder) holder).bindFeedback((PendingMessage) item);
        } else if(holder instanceof ChatMessageViewHolder){
            ((ChatMessageViewHolder) holder).bindFeedback((PendingMessage) item);
        } else if(holder instanceof FeedbackHolder){
            ((FeedbackHolder) holder).bindFeedback((PendingMessage) item);
        } else if(holder instanceof MessageViewHolder){
            ((MessageViewHolder) holder).bindMessage((PendingMessage) item);
        } else if(holder instanceof ChatMemberViewHolder){
            ((ChatMemberViewHolder) holder).bind((SonAccount) item);
        }
    }

    /**
     * Binds the slide holders that createTitleViewHolder builds. fixedPosition is forwarded
     * unchanged to whichever branch matches. Any other holder, including the ProgressHolder
     * fallback, is left untouched, and neither bindViewHolder nor bindAds serves these two
     * classes.
     */
    public static void bindAdsPosition(BaseHolder holder, SonAds ads, Integer fixedPosition) {
        // TitledAdSlideViewHolder is tested first and the first match wins, so a holder that is an
        // instance of both classes gets bindAds with the position, not bindAd.
        if (holder instanceof TitledAdSlideViewHolder) {
            ((TitledAdSlideViewHolder) holder).bindAds(ads, fixedPosition);
        } else if (holder instanceof AdSlideViewHolder) {
            ((AdSlideViewHolder) holder).bindAd(ads, fixedPosition);
        }
    }

    /**
     * Binds a SonAds given directly, with no SonComplexRow to unwrap. Holders outside this chain,
     * such as HintHolder, AdsRowViewHolder, the slide holders and ProgressHolder, get no call.
     */
    public static void bindAds(BaseHolder holder, SonAds ads, ApiResponse data) {
        // The first six branches pass only the ad. The last seven also read data.getMessage(), so
        // data is dereferenced only when the holder reaches one of those seven branches.
        if (holder instanceof AdViewHolder) {
            ((AdViewHolder) holder).bindAd(ads);
        } else if (holder instanceof AdsHolder) {
            ((AdsHolder) holder).bindAd(ads);
        } else if (holder instanceof AdsBannerViewHolder) {
            ((AdsBannerViewHolder) holder).bindAd(ads);
        } else if (holder instanceof AspectRowViewHolder) {
            ((AspectRowViewHolder) holder).bindAd(ads);
        } else if (holder instanceof AdPictureViewHolder) {
            ((AdPictureViewHolder) holder).bindAd(ads);
        } else if (holder instanceof AdBaseViewHolder) {
            ((AdBaseViewHolder) holder).bindAd(ads);
        } else if (holder instanceof PlainViewHolder) {
            ((PlainViewHolder) holder).bindAds(ads, data.getMessage());
        } else if (holder instanceof AdsListHolder) {
            ((AdsListHolder) holder).bindAds(ads, data.getMessage());
        } else if (holder instanceof AdsViewHolder) {
            ((AdsViewHolder) holder).bindAds(ads, data.getMessage());
        } else if (holder instanceof ParallaxViewHolder) {
            ((ParallaxViewHolder) holder).bindAds(ads, data.getMessage());
        } else if (holder instanceof AdsRecyclerHolder) {
            ((AdsRecyclerHolder) holder).bindAds(ads, data.getMessage());
        } else if (holder instanceof ToggleViewHolder) {
            ((ToggleViewHolder) holder).bindAds(ads, data.getMessage());
        } else if (holder instanceof AdsGridHolder) {
            ((AdsGridHolder) holder).bindAds(ads, data.getMessage());
        }
    }

    /**
     * Builds the positioned ad holders. Types 560 and 846 inflate the same layouts as in
     * createAdsViewHolder but yield TitledAdSlideViewHolder and AdSlideViewHolder, which bindAdsPosition
     * serves and bindAds does not. Every other type gets an empty ProgressHolder.
     */
    public static BaseHolder createTitleViewHolder(Context context, ViewGroup itemsView, int type, Object itemListener) {
        // Only 560 and 846 have cases here. createAdsViewHolder builds other holder classes for
        // these two types.
        switch (type) {
            case 560:
                // view is declared inside case 560, but a switch block forms one scope, so the
                // later cases assign the same variable without redeclaring it. Removing or moving
                // this case requires moving the declaration too.
                View view = LayoutInflater.from(context).inflate(R.layout.merge_ads_title_picture, itemsView, false);
                return new TitledAdSlideViewHolder(view);
            case 846:
                view = LayoutInflater.from(context).inflate(R.layout.merge_ads_picture_round, itemsView, false);
                return new AdSlideViewHolder(view);
            default:
                // Every type other than 560 and 846 gets an empty ProgressHolder, which
                // bindAdsPosition does not bind.
                view = LayoutInflater.from(context).inflate(R.layout.merge_empty, itemsView, false);
                return new ProgressHolder(view);

        }

    }
}
