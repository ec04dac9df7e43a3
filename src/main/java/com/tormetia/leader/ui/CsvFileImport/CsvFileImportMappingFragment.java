/*
 * Reads the first two rows of a CSV file, the header and one sample row, and lets the user assign
 * each column to a contact field. onActivityCreated takes the file from the activity's share or
 * view intent; if there is none, it opens a file chooser and the file is read in onActivityResult
 * instead. readImportUri fills the fragment's titles list and mapping map, which the inner adapter
 * reads directly. Tapping a row opens a field picker, and each choice is written to Prefs at once.
 * The OK button moves on to the label step.
 */
package com.tormetia.leader.ui.CsvFileImport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormetia.leader.R;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;
import com.opencsv.CSVReader;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class CsvFileImportMappingFragment extends Fragment {

  /**
   * Request code for the file chooser, checked again in onActivityResult.
   */
  private static final int FILE_SELECT_CODE = 0;

  private Adapter adapter = new Adapter();
  /**
   * One pair per CSV column: the header text first, then that column's value from the first data
   * row. It stays empty until a file has been read.
   */
  private ArrayList<Pair<String, String>> titles = new ArrayList<>();
  /**
   * Keyed by header text, so two columns with the same header share one assignment. readImportUri
   * replaces the whole map with the mapping saved in Prefs.
   */
  private HashMap<String, CsvFileImportAsyncTask.Field> mapping = new HashMap<>();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_csv_file_import_mapping, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
    recyclerView.setHasFixedSize(true);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setAdapter(adapter);

    view.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // No save is needed here because every choice was already written to Prefs when it was
        // picked.
        NavHostFragment.findNavController(CsvFileImportMappingFragment.this).navigate(R.id.action_csvFileImportMapping_to_csvFileImportLabel);
      }
    });
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    getActivity().setTitle(R.string.match_fields_to_leader_contacts);

    Intent intent = getActivity().getIntent();
    String action = intent.getAction();

    Uri importUri = null;
    // ACTION_SEND carries the file in EXTRA_STREAM, while ACTION_VIEW carries it as the intent
    // data.
    if (Intent.ACTION_SEND.equals(action)) {
      importUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }
    else if (Intent.ACTION_VIEW.equals(action)) {
      importUri = intent.getData();
    }
    // With no URI the chooser is started and the readImportUri call below does nothing for null;
    // the file is then read from onActivityResult.
    if (importUri == null) {
      showFileChooser();
    }
    readImportUri(importUri);
  }

  // region File handling

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case FILE_SELECT_CODE:
        if (resultCode == Activity.RESULT_OK) {
          // Rewriting the activity intent as ACTION_VIEW with the chosen data means a later
          // onActivityCreated finds the URI in the intent and does not open the chooser again.
          data.setAction(Intent.ACTION_VIEW);
          getActivity().setIntent(data);
          readImportUri(data.getData());
        }
        else {
          // Cancelling the chooser closes the whole import activity, because there is nothing to
          // map.
          getActivity().finish();
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The titles.isEmpty() guard turns repeat calls into no-ops once columns are loaded, so running
   * onActivityCreated again does not add duplicate rows. The local arrays shadow the field, and
   * this.titles is the list the adapter shows.
   */
  private void readImportUri(Uri uri) {
    if (uri != null && titles.isEmpty()) {
      try {
        String[] titles;
        String[] sample;
        // try-with-resources closes the stream as soon as the header and sample rows are read,
        // before the list is built.
        try (CSVReader reader = new CSVReader(new InputStreamReader(getActivity().getContentResolver().openInputStream(uri)))) {
          titles = reader.readNext();
          sample = reader.readNext();
        }

        // Strip a leading byte order mark
        if (!titles[0].isEmpty() && titles[0].charAt(0) == '\uFEFF') {
          titles[0] = titles[0].substring(1);
        }

        // A first row shorter than the header has no sample for the last columns.
        for (int i = 0; i < titles.length; i++) {
          // For example, header a,b,c with first row x,y gives (a,x), (b,y), (c,"").
          this.titles.add(new Pair<>(titles[i], i < sample.length ? sample[i] : ""));
        }

        // The saved mapping is keyed by header text, so columns whose headers match an earlier
        // import come up with their field already chosen.
        mapping = Prefs.getCsvFieldsMapping(getActivity());
      }
      catch (Exception e) {
        // Any exception while opening, parsing or building the list lands here. The list may then
        // be partly filled, but the adapter is not notified.
        Analytics.logException(getActivity(), e);

        // Both the OK button and cancelling the dialog finish the activity, so the user never
        // stays on an empty mapping screen.
        new AlertDialog.Builder(getActivity())
          .setIcon(R.drawable.sign_x)
          .setTitle(R.string.bad_file_title)
          .setMessage(R.string.bad_file_message)
          .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              getActivity().finish();
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              getActivity().finish();
            }
          })
          .show();
        return;
      }

      adapter.notifyDataSetChanged();
    }
  }

  private void showFileChooser() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("*/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    startActivityForResult(Intent.createChooser(intent, null), FILE_SELECT_CODE);
  }

  // endregion

  // region Adapter

  private class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_csv_file_import_mapping, parent, false);
      return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
      final Pair<String, String> title = titles.get(position);
      holder.textViewTitle.setText(title.first);
      holder.textViewSubtitle.setText(title.second);

      // A header with no saved entry is shown the same way as one set to NoImport.
      CsvFileImportAsyncTask.Field field = mapping.get(title.first);
      if (field == null) {
        field = CsvFileImportAsyncTask.Field.NoImport;
      }

      // Unmapped columns show a "select" prompt in the accent colour; mapped columns show the
      // field's name in the normal text colour.
      if (field == CsvFileImportAsyncTask.Field.NoImport) {
        holder.textViewField.setText(R.string.select);
        holder.textViewField.setTextColor(ActivityCompat.getColor(getActivity(), R.color.colorAccent));
      }
      else {
        holder.textViewField.setText(CsvFileImportAsyncTask.fieldName(getActivity(), field));
        holder.textViewField.setTextColor(ActivityCompat.getColor(getActivity(), R.color.primaryTextColor));
      }

      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The dialog lists these in this order, and the clicked index is used to look the field
          // up in this same array.
          final CsvFileImportAsyncTask.Field[] items = new CsvFileImportAsyncTask.Field[] {
            CsvFileImportAsyncTask.Field.Name,
            CsvFileImportAsyncTask.Field.Company,
            CsvFileImportAsyncTask.Field.PhoneWork,
            CsvFileImportAsyncTask.Field.PhoneMobile,
            CsvFileImportAsyncTask.Field.PhoneFax,
            CsvFileImportAsyncTask.Field.PhoneHome,
            CsvFileImportAsyncTask.Field.EmailWork,
            CsvFileImportAsyncTask.Field.EmailHome,
            CsvFileImportAsyncTask.Field.Address,
            CsvFileImportAsyncTask.Field.Labels,
            CsvFileImportAsyncTask.Field.Notes,
            CsvFileImportAsyncTask.Field.NoImport
          };

          String[] itemsStrings = new String[items.length];
          for (int i = 0; i < items.length; i++) {
            itemsStrings[i] = CsvFileImportAsyncTask.fieldName(getActivity(), items[i]);
          }

          new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.match_csv_field_to, title.first))
            .setItems(itemsStrings, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Only this row is rebound after the choice; position is the value captured when
                // the row was bound.
                mapping.put(title.first, items[which]);
                Prefs.setCsvFieldsMapping(getActivity(), mapping);
                notifyItemChanged(position);
              }
            })
            .show();
        }
      });
    }

    @Override
    public int getItemCount() {
      // Zero until a file has been read, so the list starts blank.
      return titles.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

      TextView textViewTitle;
      TextView textViewField;
      TextView textViewSubtitle;

      public MyViewHolder(View itemView) {
        super(itemView);

        // The view ids are used as they stand; textView53 shows the chosen field, and textView34
        // shows the sample value.
        textViewTitle = itemView.findViewById(R.id.textView33);
        textViewField = itemView.findViewById(R.id.textView53);
        textViewSubtitle = itemView.findViewById(R.id.textView34);
      }
    }
  }

  // endregion
}
