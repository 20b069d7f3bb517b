/*
 * Shows one row per file in an upload list, built from three parallel lists that share indices: a
 * Uri, a display name and a status string. onBindViewHolder reads all three at the same position,
 * while the row count comes from the name list alone, so the lists must stay the same length. Each
 * row shows either a file icon for pdf and txt files or the bitmap decoded from the Uri, as chosen
 * by getMimeType, plus a progress or checked marker. The Context used for content resolution while
 * binding is captured in onCreateViewHolder.
 */
package com.pribelio.schoolbus.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribelio.schoolbus.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class UploadListAdapter extends RecyclerView.Adapter<UploadListAdapter.ViewHolder> {

    /**
     * Public and held by reference, so other code can change these lists directly; they must stay
     * aligned index by index.
     */
    public List<Uri> fileImageList;
    public List<String> fileNameList;
    public List<String> fileDoneList;
    private Context context;

    public UploadListAdapter(List<Uri> fileImageList, List<String> fileNameList, List<String> fileDoneList){
        this.fileImageList=fileImageList;
        this.fileDoneList=fileDoneList;
        this.fileNameList=fileNameList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_single,parent,false);
        // Binding needs a ContentResolver, so onBindViewHolder relies on this having run first,
        // which RecyclerView ensures by creating a holder before binding it.
        context=parent.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UploadListAdapter.ViewHolder holder, int position) {

        String fileName=fileNameList.get(position);
        holder.fileNameView.setText(fileName);

        Uri fileImage = fileImageList.get(position);
        String mimeType = getMimeType(context, fileImage);
        Bitmap bitmap;
        // A recycled row still holds the last file's picture and icon.
        holder.fileImageView.setImageBitmap(null);
        holder.fileImageView.setBackgroundResource(0);

        try {
            // The bitmap is decoded before the type check. An IOException skips the icon and
            // leaves the row blank.
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), fileImage);
            // mimeType holds a file extension such as "pdf", not a full MIME type; a null
            // extension fails both checks and the bitmap is shown.
            if("pdf".equals(mimeType)){
                holder.fileImageView.setBackgroundResource(R.drawable.file_icon);
            }else if("txt".equals(mimeType)){
                holder.fileImageView.setBackgroundResource(R.drawable.file_icon);
            }else {
                holder.fileImageView.setImageBitmap(bitmap);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only the exact string "uploading" shows the progress marker; any other value, including
        // an empty one, shows the checked marker.
        String download=fileDoneList.get(position);

        if(download.equals("uploading")){
            holder.fileDoneView.setImageResource(R.mipmap.progress);
        }else {
            holder.fileDoneView.setImageResource(R.mipmap.checked);
        }

    }

    /**
     * Returns an extension without the dot. For a content Uri the resolver's type is mapped back
     * to an extension, so "application/pdf" yields "pdf"; for other schemes the extension is read
     * from the path. Returns null when the type or extension is unknown.
     */
    public static String getMimeType(Context context, Uri uri) {

        String extension;

        //Check uri format
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {

            //If scheme is a content
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));

        } else {
            //If scheme is a File
            //This will replace white spaces with %20 and also other special characters. This will avoid returning null values on file name with spaces and special characters.
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());

        }

        return extension;
    }

    @Override
    public int getItemCount() {
        // Only the name list is counted; the image and status lists are read at the same
        // positions.
        return fileNameList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        View mView;
        public ImageView fileImageView;
        public TextView fileNameView;
        public ImageView fileDoneView;

        public ViewHolder(View itemView) {
            super(itemView);

            mView=itemView;
            fileImageView=(ImageView)mView.findViewById(R.id.upload_icon);
            fileNameView=(TextView)mView.findViewById(R.id.upload_filename);
            fileDoneView=(ImageView)mView.findViewById(R.id.upload_loading);

        }

    }
}
