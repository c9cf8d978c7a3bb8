/*
 * Reads an audio file path from the fragment arguments, runs HMS audio editor noise reduction on
 * that file, and then lets the user play or copy the result. onViewCreated binds the progress
 * views before it starts noise reduction, because applyNoiseReduction and its callbacks use them.
 * The callback's onSuccess sets processedAudioFile on the UI thread. Until then, both buttons only
 * show a not-ready toast. The MediaPlayer is created on the first play press, reused across pause
 * and resume, and released in onDestroy.
 */
package com.gallabex.muban.page1

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.huawei.hms.audioeditor.sdk.ChangeSoundCallback
import com.huawei.hms.audioeditor.sdk.HAENoiseReductionFile
import com.gallabex.jiangzao.R
import jaygoo.widget.wlv.WaveLineView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BanzouFragment : Fragment() {

    /**
     * Created lazily by the play button and kept for later presses; onDestroy releases it and sets
     * it back to null.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Stays null until the noise reduction callback reports success; both button handlers check it
     * before doing anything.
     */
    private var processedAudioFile: File? = null
    /**
     * Chooses the play button's branch; only the play button's handler changes it.
     */
    private var isPlaying = false
    private lateinit var waveLineView: WaveLineView
    private lateinit var btnDownload: Button
    private lateinit var progressLayout: FrameLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 加载布局
        return inflater.inflate(R.layout.fragment_banzou, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 获取音频文件路径
        val locurl = requireArguments().getString("url") ?: ""
        val audioFile = File(locurl)
        val byteArray = audioFile.readBytes()

        // 初始化 UI 组件
        progressLayout = view.findViewById(R.id.progressLayout)
        progressBar = view.findViewById(R.id.progressBar)
        progressText = view.findViewById(R.id.progressText)

        // 开始噪音消抑处理
        applyNoiseReduction(audioFile)

        // 按当前时间生成时间戳
        val timestamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())

        // 获取播放、下载按钮和波形视图
        val btnPlay: Button = view.findViewById(R.id.btnPlay)
        btnDownload = view.findViewById(R.id.btnDownload)
        waveLineView = view.findViewById(R.id.waveLineView)

        btnPlay.setOnClickListener {
            if (processedAudioFile != null) {
                if (isPlaying) {
                    mediaPlayer?.pause()
                    btnPlay.text = "播放"
                    waveLineView.stopAnim()
                    isPlaying = false
                } else {
                    // The first press prepares synchronously from the processed file's path; later
                    // presses resume the same player from where pause left it.
                    if (mediaPlayer == null) {
                        mediaPlayer = MediaPlayer().apply {
                            setDataSource(processedAudioFile!!.absolutePath)
                            prepare()
                        }
                    }
                    mediaPlayer?.start()
                    btnPlay.text = "暂停"
                    waveLineView.startAnim()
                    isPlaying = true
                }
            } else {
                Toast.makeText(requireContext(), "音频文件未准备好", Toast.LENGTH_SHORT).show()
            }
        }

        btnDownload.setOnClickListener {
            if (processedAudioFile != null) {
                // The copy keeps the processed name, e.g. output_audio_<millis>.wav, in the public
                // Downloads directory; overwrite = true replaces an earlier copy with that name.
                val downloadedFile = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    processedAudioFile!!.name
                )
                processedAudioFile!!.copyTo(downloadedFile, overwrite = true)
                Toast.makeText(requireContext(), "音频已下载到下载文件夹", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(requireContext(), "音频文件未准备好", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing frees the player's native resources; clearing the field keeps later code from
        // touching a released player.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Hands the input file to HAENoiseReductionFile, names the WAV output in the public Music
     * directory, and learns the outcome only through the callback.
     */
    private fun applyNoiseReduction(inputAudioFile: File) {
        val noiseReduction = HAENoiseReductionFile()
        val outputDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).path
        // A millisecond timestamp gives each run its own name, e.g. 1700000000000 yields
        // output_audio_1700000000000.wav.
        val outputFileName = "output_audio_${System.currentTimeMillis()}.wav"
        val callback = object : ChangeSoundCallback {
            override fun onProgress(progress: Int) {
                // Progress may arrive off the main thread, so view updates go through
                // runOnUiThread; activity?. and context?. skip them once the fragment is detached.
                activity?.runOnUiThread {
                    progressBar.progress = progress
                    progressText.text = "正在降噪：$progress%"
                }
                Log.d("NoiseReduction", "Progress: $progress%")
            }

            // processedAudioFile is assigned on the UI thread, the same thread on which the button
            // handlers read it.
            override fun onSuccess(outputPath: String) {
                activity?.runOnUiThread {
                    processedAudioFile = File(outputPath)
                    progressLayout.visibility = View.GONE
                    context?.let { Toast.makeText(it, "降噪成功，请播放或下载", Toast.LENGTH_SHORT).show() }
                }
            }

            // Failure and cancel both hide the progress overlay but leave processedAudioFile null,
            // so the buttons keep showing the not-ready toast.
            override fun onFail(errorCode: Int) {
                activity?.runOnUiThread {
                    context?.let { Toast.makeText(it, "Noise reduction failed with code: $errorCode", Toast.LENGTH_LONG).show() }
                    progressLayout.visibility = View.GONE
                }
            }

            override fun onCancel() {
                activity?.runOnUiThread {
                    context?.let { Toast.makeText(it, "Noise reduction cancelled", Toast.LENGTH_LONG).show() }
                    progressLayout.visibility = View.GONE
                }
            }
        }

        // The overlay is shown before the call so that progress updates are visible; each final
        // callback outcome hides it again.
        progressLayout.visibility = View.VISIBLE
        noiseReduction.applyAudioFile(inputAudioFile.absolutePath, outputDirectory, outputFileName, callback)
    }
}
