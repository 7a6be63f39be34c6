/*
 * Either browses external storage or shows a document's text, depending on whether the
 * StartActivity.EXTRA_START_ACT extra holds a path. In browse mode, ShowDir fills listFile and the
 * adapter rows in the same order, so a clicked position maps back to its File: folders are listed
 * in place and documents go to StartActivity as ACTION_VIEW. In view mode, Apache POI's
 * ExtractorFactory picks an extractor that matches the file's format, and the extracted text fills
 * the show view.
 */
package com.zaldavan.docbrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.base.docview.BaseActivity;
import com.base.docview.CGlobalFun;

import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewFile extends BaseActivity {
	private static final String[] DOC_EXTS = {".doc", ".docx", ".xls", ".xlsx"};	//可打开的Word/Excel文件
	private List<File> listFile = new ArrayList<File>();							//列表中的文件夹和文件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String strFile = getIntent().getStringExtra(StartActivity.EXTRA_START_ACT);
		if(null == strFile || 0 == strFile.length()){//从首页打开，浏览外部存储
			setContentView(R.layout.browse);
			ListView list = findViewById(R.id.itemlist);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					File f = listFile.get(position);
					if(f.isDirectory()){
						ShowDir(f);
					}
					else{//交给StartActivity打开，加密文件同样处理
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f), ViewFile.this, StartActivity.class));
					}
				}
			});
			ShowDir(Environment.getExternalStorageDirectory());
			return;
		}
		//显示文档内容
		setContentView(R.layout.view);
		TextView show = findViewById(R.id.show);
		try{
			POITextExtractor extractor = ExtractorFactory.createExtractor(new File(strFile));
			show.setText(extractor.getText());
			extractor.close();
		}
		catch(Exception e){
			// Any failure, such as an unsupported or damaged file, leaves the text view empty and
			// alerts with only the file name.
			CGlobalFun.AlertBox(this, "无法打开文件：" + CGlobalFun.GetFileName(strFile));
		}
	}

	private void ShowDir(File dir){//列出目录下的文件夹和Word/Excel文件
		listFile.clear();
		List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
		File[] files = dir.listFiles();
		// listFiles gives null for a missing or unreadable directory, which is shown as an empty
		// list.
		if(null == files){
			files = new File[0];
		}
		// File compares by path name, so folders and documents mix alphabetically, for example
		// "a.doc" before "docs".
		Arrays.sort(files);
		for(File f : files){
			boolean bShow = f.isDirectory();
			for(String strExt : DOC_EXTS){
				// Case-insensitive, so "REPORT.DOCX" passes; folders pass whatever their name, and
				// "notes.txt" is hidden.
				bShow = bShow || f.getName().toLowerCase().endsWith(strExt);
			}
			if(bShow){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("picture", f.isDirectory() ? R.drawable.dir : R.drawable.doc);
				map.put("text", f.getName());
				listItem.add(map);
				listFile.add(f);
			}
		}
		ListView list = findViewById(R.id.itemlist);
		list.setAdapter(new SimpleAdapter(this, listItem, R.layout.item, new String[]{"picture", "text"}, new int[]{R.id.picture, R.id.text}));
	}
}
