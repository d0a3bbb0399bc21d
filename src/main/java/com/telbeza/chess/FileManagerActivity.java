/*
 * Lets the user browse external storage for PGN files and returns the chosen file's absolute path
 * as the result under the key "com.telbeza.file". refreshList shows the current directory filtered
 * to folders and .pgn files and sorted without regard to case. Tapping a folder descends into it,
 * and the menu jumps to the storage root or one level up.
 */
package com.telbeza.chess;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.talvafen.android.R;

import base.BaseActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener  {
	public File currentDir;
	public ListAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.filemanager);
        
        Toolbar toolbar = findViewById(R.id.Toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.pgn);
        
        ((ListView)findViewById(android.R.id.list)).setOnItemClickListener(this);
        
        currentDir = Environment.getExternalStorageDirectory();
    	refreshList();
	}
	
	public class PgnFileFilter implements FileFilter 
	{
	    public boolean accept(File file)
	    {
			// The extension check ignores case, so "Game.PGN" is listed.
			return (file.isDirectory() || file.getName().toLowerCase().endsWith(".pgn"));
	    }
	}
	
	public class CaseInsensitiveComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			String s1 = (String)o1;
			String s2 = (String)o2;
			
			// Names are compared in lower case, so "Alpha/", "beta.pgn" and "Games/" sort in that
			// order.
			return s1.toLowerCase().compareTo(s2.toLowerCase());
		}
	}
	
	public final void refreshList()
	{
		// listFiles returns null for an unreadable directory, and the loop guard turns that into
		// an empty list.
		File[] list = currentDir.listFiles(new PgnFileFilter());
    	ArrayList<String> items = new ArrayList<String>();
    	for (int i = 0; list != null && i < list.length; i++) {
    		// The "/" marks folders in the list. new File(currentDir, "games/") in onItemClick
    		// still resolves to the folder, because File drops the trailing separator.
    		items.add(list[i].getName() + (list[i].isDirectory() ? "/" : ""));
    	}
    	Collections.sort(items, new CaseInsensitiveComparator());
    	    	
    	adapter = new ArrayAdapter<String>(this, R.layout.filemanager_item, items);
    	((ListView)findViewById(android.R.id.list)).setAdapter(adapter);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_sd) {
			currentDir = Environment.getExternalStorageDirectory();
			refreshList();
			return true;
		} else if (item.getItemId() == R.id.menu_up) {
			// The path isn't canonicalised, so each step up appends another "..", as in
			// "/sdcard/../..".
			currentDir = new File(currentDir, "../");
			refreshList();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		}
		
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.file_manager, menu);
	        super.onCreateOptionsMenu(menu);
	        
	        return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (adapter == null)
			return;
		
		String item = (String) adapter.getItem(position);
		File newPath = new File(currentDir, item);
		if (newPath.isDirectory()) {
			currentDir = newPath;
			refreshList();
		} else {	
			Log.d("FileManagerActivity", "File Selected");
			
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The caller reads the selected path back from this extra in the result intent.
			bundle.putString("com.telbeza.file", newPath.getAbsolutePath());
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
