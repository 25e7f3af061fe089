/*
 * Shows a grade report as a grid of text cells. Each onResume reads the fragment arguments: in
 * test mode it only sets six columns; otherwise it loads the presentation and then asks
 * FirestoreStore for the grade report. The report's column count sets the grid's span count, and
 * its flat "report" array fills the grid row by row through ReportAdapter. Header cells are drawn
 * bold, and stat numbers are shown as percentages.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.database.FirestoreStore;
import com.talmedex.lekcher.api.nearby.PresentationCallback;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.app.ui.BaseFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class ReportCardFragment extends BaseFragment {
  private FirestoreStore loader = new FirestoreStore();
  private GridLayoutManager layoutManager;
  private ReportAdapter reportAdapter;
  private View emptyView;

  private void onCloseClicked(View view) {
    closeFragment();
  }

  /**
   * Gives every cell left, right and bottom spacing, but top spacing only to layout position 0.
   * With spacing 10, item 0 gets 10 on all four sides, and every other item gets 10, 10, 10 and 0
   * at the top. Other cells in the first row of a multi-column grid therefore get no top spacing.
   */
  public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public ItemSpacingDecoration(int spacing) {
      this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      outRect.left = spacing;
      outRect.right = spacing;
      outRect.bottom = spacing;
      outRect.top = parent.getChildLayoutPosition(view) == 0 ? spacing : 0;
    }
  }

  /**
   * Called on every onResume, so the report is loaded again each time the fragment returns to the
   * foreground. Without arguments, nothing is loaded.
   */
  private void loadReport() {
    Bundle args = getArguments();
    if(args == null) {
      return;
    }
    long presentationId = args.getLong("presentationId", 0);
    String sessionId = args.getString("sessionId");
    String userId = args.getString("userId");
    boolean isTest = args.getBoolean("isTest");

    if(isTest) {
      layoutManager.setSpanCount(6);

    } else {
      PresentationManager.getInstance().loadOwnPresentation(presentationId, new PresentationCallback() {
        private void showReport(String[] columns, JsonObject report, int len) {
          // The flat array is laid out len cells per row, so len is the column count; for example,
          // len 4 with 12 items gives three rows.
          layoutManager.setSpanCount(len);
          String[] areas = new String[len];
          areas[0] = "Attendee";
          for(int i = 1; i < len; i++) {
            areas[i] = "Quiz " + i;
          }

          final JsonArray reportAsArray = report.getAsJsonArray("report");
          reportAdapter.setItems(reportAsArray);
          // The empty view is shown only when the array has exactly one item; with zero items it
          // stays as laid out.
          if(reportAsArray.size() == 1) {
            emptyView.setVisibility(View.VISIBLE);
          }
        }

        @Override public void onLoaded(Presentation p) {

          // The grade report is requested only after the presentation has loaded; the lambda
          // forwards the columns, report object and column count to showReport.
          loader.loadGradeReport(userId, sessionId, (s, jsonObject, n) -> showReport(s, jsonObject, n), null);
        }

        @Override public void onError(PresentationException e) {

        }
      });
    }
  }

  /**
   * Stores all four values as arguments, which loadReport reads on resume; presentationId defaults
   * to 0 there.
   */
  public static ReportCardFragment newInstance(String userId, String sessionId, long presentationId, boolean isTest) {
    Bundle args = new Bundle();
    args.putString("userId", userId);
    args.putString("sessionId", sessionId);
    args.putLong("presentationId", presentationId);
    args.putBoolean("isTest", isTest);
    ReportCardFragment fragment = new ReportCardFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void closeFragment() {
    super.closeFragment();
    final FragmentActivity activity = getActivity();
    if(activity != null) {
      // Also pops the host activity's back stack, so closing removes this fragment's entry there.
      activity.getSupportFragmentManager().popBackStack();
    }

  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_report_card, null);
    RecyclerView rv = (RecyclerView)rootView.findViewById(R.id.recycler);
    // Starts with one span; loadReport changes it once it knows the report's column count.
    layoutManager = new GridLayoutManager(inflater.getContext(), 1);
    rv.setLayoutManager(layoutManager);
    rv.setHorizontalScrollBarEnabled(true);
    rv.addItemDecoration(new ItemSpacingDecoration(10));
    rv.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
    reportAdapter = new ReportAdapter(inflater.getContext());

    rv.setAdapter(reportAdapter);
    rootView.findViewById(R.id.close_toolbar_button).setOnClickListener(vv -> ReportCardFragment.this.onCloseClicked(vv));
    emptyView = rootView.findViewById(R.id.empty_view);

    return rootView;
  }

  @Override public void onResume() {
    super.onResume();
    loadReport();
  }

  public interface OnItemClickListener {
    void onItemClick(View view, int position);
  }

  /**
   * Binds each JSON object in the report array to one text cell. "category" chooses the view type
   * (header or not), and "type" chooses alignment and formatting.
   */
  public static class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportViewHolder> {
    private JsonArray items;
    private LayoutInflater inflater;
    private OnItemClickListener clickListener;

    ReportAdapter(Context context) {
      this.inflater = LayoutInflater.from(context);
    }

    @Override public void onBindViewHolder(@NonNull ReportViewHolder holder, int position) {
      JsonObject data = items.get(position).getAsJsonObject();
      String category = data.get("type").getAsString();
      // Numbers are right-aligned. Stat values get a percent sign, for example "75" becomes "75%",
      // and "-1" becomes "None". All other cells show "value" left-aligned.
      if(category.equals("number")) {
        holder.descriptionView.setGravity(Gravity.END);
        if(data.get("category").getAsString().equals("stat")) {
          final String valueStr = data.get("value").getAsString();
          final String rate = valueStr.equals("-1") ? "None" : valueStr + "%";
          holder.descriptionView.setText(rate);
        } else {
          holder.descriptionView.setText(data.get("value").getAsString());
        }
      } else {
        holder.descriptionView.setGravity(Gravity.START);
        holder.descriptionView.setText(data.get("value").getAsString());
      }

    }

    @NonNull @Override public ReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = inflater.inflate(R.layout.report_card_item_layout, parent, false);
      return new ReportViewHolder(view, viewType);
    }

    public void setItems(JsonArray items) {
      this.items = items;
      Log.d("ReportCardFragment", "Items: " + items.size());
      notifyDataSetChanged();
    }

    @Override public int getItemCount() {
      // Null before setItems, so no cell is bound until the report has arrived.
      return items == null ? 0 : items.size();
    }

    @Override public int getItemViewType(int position) {
      String category = items.get(position).getAsJsonObject().get("category").getAsString();
      if(category.equals("header")) {
        // 10 marks header cells, which the holder makes bold; since holders are created per view
        // type, the bold typeface never reaches a non-header cell.
        return 10;
      }
      return 11;
    }

    public class ReportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      TextView descriptionView;

      ReportViewHolder(View itemView, int viewType) {
        super(itemView);
        descriptionView = (TextView)itemView.findViewById(R.id.description);
        if(viewType == 10) {
          descriptionView.setTypeface(null, Typeface.BOLD);
        }

        itemView.setOnClickListener(this);
      }

      @Override public void onClick(View view) {
        if(clickListener != null) {
          // Clicks are forwarded with the holder's adapter position only when a clickListener is
          // set; otherwise they are ignored.
          clickListener.onItemClick(view, getAdapterPosition());
        }
      }
    }

  }
}
