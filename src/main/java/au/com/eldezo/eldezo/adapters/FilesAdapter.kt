/*
 * Shows a list of File models in a RecyclerView, one inflated row per file with its title, a type
 * icon and download and share buttons. The owner hands over the data through setFiles, which
 * replaces the whole list and redraws every row. Button taps are not handled here but passed to
 * the FileClickListener given at construction, so the caller decides what downloading or sharing
 * means.
 */
package au.com.eldezo.eldezo.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.models.File

class FilesAdapter(
    private val fileClickListener: FileClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var files: List<File> = arrayListOf()

    override fun getItemCount(): Int {
        return files.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Skips positions past the current list, so a bind that arrives after the list shrank
        // leaves the row untouched instead of throwing.
        if (position >= files.size) {
            return
        }
        val file = files[position]
        // The cast relies on onCreateViewHolder only ever returning FileViewHolder; any other
        // holder type would throw ClassCastException.
        val fileViewHolder = holder as FileViewHolder
        fileViewHolder.fillInUIFromFile(file)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.file_list_row, parent, false)
        return FileViewHolder(view)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setFiles(files: ArrayList<File>) {
        // Keeps the caller's list by reference, so later edits to it appear only after another
        // notify call.
        this.files = files
        notifyDataSetChanged()
    }

    inner class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val fileTypeImage: ImageView = view.findViewById(R.id.file_type_icon)
        private val fileResourceTitle: TextView = view.findViewById(R.id.file_resource_title)

        private val downloadButton: ImageButton = view.findViewById(R.id.file_download_button)
        private val shareButton: ImageButton = view.findViewById(R.id.file_share_button)

        fun fillInUIFromFile(file: File) {
            fileResourceTitle.text = file.title
            // Matching is exact and case-sensitive: "docx" gets word_file, while "PDF" or an
            // unlisted type such as "mp4" falls to generic_file.
            val fileTypeIcon = when (file.type) {
                "pdf" -> R.drawable.pdf_file
                "png", "ppt", "txt" -> R.drawable.generic_file
                "docx" -> R.drawable.word_file
                "xlsx" -> R.drawable.excel_file
                else -> R.drawable.generic_file
            }
            fileTypeImage.setImageResource(fileTypeIcon)

            // Listeners are set again on every bind so a recycled row reports the file now shown,
            // not the one it held before.
            downloadButton.setOnClickListener {
                fileClickListener.onFileDownloadClick(file)
            }

            shareButton.setOnClickListener {
                fileClickListener.onFileShareClick(file)
            }

        }

    }

    interface FileClickListener {
        fun onFileDownloadClick(file: File?)
        fun onFileShareClick(file: File?)
    }

}
