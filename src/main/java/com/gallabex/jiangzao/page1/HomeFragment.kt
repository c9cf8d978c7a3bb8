/*
 * Runs the app's home screen. When the view is created, a background IO coroutine asks a server
 * whether this channel's status is "payed" and sets the payed flag from that. For a paid user with
 * no credits left, it also refills the usage counter to 18. Both buttons share one counter stored
 * under "usageCount" in APP_PREFERENCES. Each tap checks storage permission, spends one credit,
 * and then opens a system audio picker or launches the audio editor; at zero credits it goes to
 * the pay screen instead. A picked Uri comes back through onActivityResult and is copied into a
 * cache temp file. That file's path, with the current speed and pitch, is passed to
 * banzouFragment.
 */
package com.gallabex.jiangzao.page1

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.huawei.hms.audioeditor.sdk.LaunchCallback
import com.huawei.hms.audioeditor.ui.api.AudioEditorLaunchOption
import com.huawei.hms.audioeditor.ui.api.HAEUIManager
import com.gallabex.jiangzao.MainActivity
import com.gallabex.jiangzao.R
import com.gallabex.jiangzao.SharePayed
import com.gallabex.jiangzao.databinding.FragmentHomeBinding

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class HomeFragment : Fragment() {
    private lateinit var settingButton: Button
    /**
     * Only the server-check coroutine sets this. Both button handlers read it to choose the
     * default credit count and the out-of-credits path. It stays false until that coroutine
     * finishes, so an early tap uses the unpaid default of 2.
     */
    var payed = false
    private var _binding: FragmentHomeBinding? = null
    private lateinit var homeViewModel: HomeViewModel
    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!
    /**
     * Forwarded unchanged to the next screen as "speed" and "pitch"; nothing in this class changes
     * them from 1.0 and 0.0.
     */
    var nowSpeed = 1.0f
    var nowPitch = 0.0f
    private var pitchLabel: TextView? = null
    private var speedLabel: TextView? = null
    private val compileKey = "COMPILE_COUNT" // 记录编译次数的键
    private val sharedPreferences: SharedPreferences by lazy {
        requireActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    }
    var leixing = "IsBackground"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        homeViewModel =
            ViewModelProvider(this).get(HomeViewModel::class.java)
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        val root: View = binding.root
        val buttonPickAudio: Button = root.findViewById(R.id.yourButton)
        val buttonEdit: Button = root.findViewById(R.id.yourButton2)

        // A standalone scope on the IO dispatcher keeps the blocking network call off the main
        // thread. It is not tied to the view lifecycle, so it can finish after the view is gone.
        val coroutineScope = CoroutineScope(Dispatchers.IO)
        coroutineScope.launch {
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(System.getProperty("pay.server", "http://www.api.example") + "/panduanzhifu/jiangzao.php?channel=huawei")
                .build()
            // execute() blocks this IO thread, and use closes the response afterwards. A
            // non-successful reply throws, which ends the coroutine before payed is touched.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected code $response")
                val responseBody = response.body?.string()
                val jsonObject = JSONObject(responseBody)
                // On status "payed" the marker "1" is written and then read back. On any other
                // status, only the marker stored earlier decides payed.
                if (jsonObject.getString("status") == "payed") {
                        SharePayed.putString("payed", "1",requireContext())
                    val savedPayed = SharePayed.getString("payed",requireContext())
                    Log.d("aaa","$savedPayed")

                    //如果未付费
                    if (savedPayed.isNullOrBlank()) {
                        Log.d("aaa","没付费")
                        payed = false
                        }
                    //已经付费
                    else {
                        Log.d("aaa","付费了")
                        payed = true
                        }
                    // 获取或设置 SharedPreferences
                    val sPref = requireActivity().getSharedPreferences("APP_PREFERENCES", AppCompatActivity.MODE_PRIVATE)
                    val usageCount = sPref.getInt("usageCount", 0) // 默认值为 0
                    // Refills only when paid and out of credits. For example, a stored 0 or a
                    // missing key (read as 0) becomes 18, while a stored 5 is left alone.
                    if (payed ) {
                        if(usageCount<=0){
                            val editor = sPref.edit()
                            editor.putInt("usageCount", 18) // 设置为 18 个可用次数
                            editor.apply()
                        }
                    }
                }
                else{
                    // Same decision as the branch above, but without writing the marker first.
                    val savedPayed = SharePayed.getString("payed",requireContext())
                    Log.d("aaa","$savedPayed")

                    //如果未付费
                    if (savedPayed.isNullOrBlank()) {
                        Log.d("aaa","没付费")
                        payed = false
                    }
                    //已经付费
                    else {
                        Log.d("aaa","付费了")
                        payed = true
                    }
                    // 获取或设置 SharedPreferences
                    val sPref = requireActivity().getSharedPreferences("APP_PREFERENCES", AppCompatActivity.MODE_PRIVATE)
                    val usageCount = sPref.getInt("usageCount", 0) // 默认值为 0
                    if (payed ) {
                        if(usageCount<=0){
                            val editor = sPref.edit()
                            editor.putInt("usageCount", 18) // 设置为 18 个可用次数
                            editor.apply()
                        }
                    }
                }
            }
        }
        homeViewModel.text.observe(viewLifecycleOwner) {

        }

        // 获取WebView并启用JavaScript
        val webView: WebView = root.findViewById(R.id.newWebView)
        // A plain WebViewClient makes link navigation load inside this WebView rather than being
        // handed to a browser app.
        webView.webViewClient = WebViewClient()
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webView.loadUrl("http://web.example/jiangzao/index.html")

        // 设置页面：
        settingButton = root.findViewById(R.id.button_setting)
        settingButton.setOnClickListener{
            findNavController().navigate(R.id.action_navigation_home_to_settingFragment)
        }
        //点击频率和使用次使用相关
        // 获取或设置 SharedPreferences
        val sPref = requireActivity().getSharedPreferences("APP_PREFERENCES", AppCompatActivity.MODE_PRIVATE)

        // 检查存储权限的按钮点击事件//点击拾取音频
        buttonPickAudio.setOnClickListener {
            // Credits are checked and spent only once storage read permission is granted;
            // otherwise the explanation dialog asks for it.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // When the key has never been written, the default depends on payed at tap time:
                // 18 if paid, 2 otherwise. For example, an unpaid first tap reads 2, stores 1 and
                // opens the picker; the third tap reads 0 and navigates to payFragment.
                var usageCount = sPref.getInt("usageCount", if(payed) 18 else 2)
                Log.d("aaa","$usageCount")
                if (payed ) {
                    // 次数用完
                    if(usageCount<=0){
                        sPref.edit().apply()
                        SharePayed.putString("payed", "0",requireContext())
                        findNavController().navigate(R.id.payFragment)
                    }
                    else{
                        val editor = sPref.edit()
                        // The decrement is saved before the picker opens, so cancelling the picker
                        // still costs a credit.
                        editor.putInt("usageCount", usageCount-1)
                        editor.apply()

                        openAudioFilePicker()
                    }

                } else {
                    // An unpaid user with no credits goes straight to the pay screen, and the
                    // stored marker is left unchanged.
                    if(usageCount<=0){
                        findNavController().navigate(R.id.payFragment)
                    }else{
                        val editor = sPref.edit()
                        editor.putInt("usageCount",usageCount-1)
                        editor.apply()
                        openAudioFilePicker()

                    }

                }
            } else {
                // 权限未被授予，显示对话框解释需要权限。
                AlertDialog.Builder(requireContext())
                    .setTitle("权限请求")
                    .setMessage("我们需要访问您的存储权限来处理音频文件。")
                    .setPositiveButton("确定") { dialog, which ->
                        // 用户点击确定后，请求权限。
                        requestPermissions(
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            123
                        )
                    }
                    .setNegativeButton("取消") { dialog, which ->
                        dialog.dismiss()
                    }
                    .create().show()
            }
        }

        // 存储权限
        buttonEdit.setOnClickListener {


            // Same credit and permission logic as the pick button, but a successful spend launches
            // the editor instead of the picker.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                var usageCount = sPref.getInt("usageCount", if(payed) 18 else 2)
                Log.d("aaa","$usageCount")
                if (payed ) {
                    // 次数用完
                    if(usageCount<=0){
                        sPref.edit().apply()
                        SharePayed.putString("payed", "0",requireContext())
                        findNavController().navigate(R.id.payFragment)
                    }
                    else{
                        val editor = sPref.edit()
                        editor.putInt("usageCount", usageCount-1)
                        editor.apply()

                        launchAudioEditor()
                    }

                } else {
                    if(usageCount<=0){
                        findNavController().navigate(R.id.payFragment)
                    }else{
                        val editor = sPref.edit()
                        editor.putInt("usageCount",usageCount-1)
                        editor.apply()
                        launchAudioEditor()

                    }

                }
            } else {
                // 权限未被授予，显示对话框解释需要权限。
                AlertDialog.Builder(requireContext())
                    .setTitle("权限请求")
                    .setMessage("我们需要访问您的存储和录音权限来进行录音和处理音频文件")
                    .setPositiveButton("确定") { dialog, which ->
                        // 用户点击确定后，请求权限。
                        requestPermissions(
                            arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO
                            ),
                            123
                        )
                    }
                    .setNegativeButton("取消") { dialog, which ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
            }
        }

        return root
    }

    /**
     * Releases the binding when the view is destroyed, since the fragment instance itself can
     * outlive its view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Hides the activity's bottom navigation, then shows it again if isShowing() returns false.
     * The cast throws if the host activity is not MainActivity.
     */
    override fun onStart() {
        super.onStart()
        (activity as MainActivity).hideBottomNavigationView()
        if(!(activity as MainActivity).isShowing()){
            (activity as MainActivity).showBottomNavigationView()
        }
    }


    /**
     * Request code that links the picker started in openAudioFilePicker to the result checked in
     * onActivityResult.
     */
    private val READ_REQUEST_CODE = 456

    fun openAudioFilePicker() {
        try {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "audio/*" // 只允许音频文件
            // If no installed app handles ACTION_GET_CONTENT for audio, startActivityForResult
            // throws ActivityNotFoundException, which is caught below and shown as a toast.
            startActivityForResult(intent, READ_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "没有找到适合打开此文件类型的应用", Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Both permission dialogs use request code 123, so a grant from either button ends here
        // and opens the picker. Only the first entry of grantResults is checked.
        if (requestCode == 123) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，打开音频文件选择器
                openAudioFilePicker()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks, other request codes and results without a Uri are ignored.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            data?.data?.also { uri ->
                passUriToNextFragment(uri)
            }
        }
    }

    private fun passUriToNextFragment(audioUri: Uri) {
        val context = requireContext()
        // The copy runs on the thread that delivered the activity result. A null result means the
        // Uri could not be opened or copied.
        val audioFile = getAudioFileFromUri(audioUri, context)
        if (audioFile != null) {
            // 成功获取File对象
            val bundle = Bundle().apply {
                putString("url", audioFile.absolutePath)
                putFloat("speed", nowSpeed)
                putFloat("pitch", nowPitch)
            }
            // Passes the local cache file's absolute path rather than the content Uri.
            findNavController().navigate(R.id.banzouFragment, bundle)
        } else {
            // 处理无法获取文件的情况
            Toast.makeText(context, "未能获取音频文件", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Copies the bytes behind the Uri into a new temp file in cacheDir whose name starts with
     * "audio" and ends with ".mp3", whatever the source format, and returns it. It yields null
     * when openFileDescriptor returns null or an IOException is thrown.
     */
    fun getAudioFileFromUri(uri: Uri, context: Context): File? {
        return try {
            val parcelFileDescriptor: ParcelFileDescriptor? = context.contentResolver.openFileDescriptor(uri, "r")
            // use closes the descriptor whether the copy finishes or throws.
            parcelFileDescriptor?.use {
                val inputStream = FileInputStream(it.fileDescriptor)
                val audioFile = File.createTempFile("audio", ".mp3", context.cacheDir) // 可以是其他格式，如".wav"

                val outputStream = FileOutputStream(audioFile)
                outputStream.use { inputStream.copyTo(it) } // Kotlin扩展函数，简化了流的复制

                // This return exits the whole function from inside use. When the descriptor is
                // null the block is skipped, so the try expression evaluates to null.
                return audioFile // 返回复制到内部存储空间的文件
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Builds editor launch options with fixed first- and second-level menu id lists, draft saving
     * and the public Music directory as export path, then opens the editor activity. Launch
     * failures reported through onFailed are shown as a toast.
     */
    private fun launchAudioEditor() {
        try {
            // 一级菜单
            val customMenuList = ArrayList<Int>()
            customMenuList.add(101)
            //二级菜单
            val secondMenuList = ArrayList<Int>()
            secondMenuList.add(200)
            secondMenuList.add(201)
            secondMenuList.add(205)
            secondMenuList.add(206)

            // 构建保存目录路径
            val exportPath =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).path + "/";


            val option =
                AudioEditorLaunchOption.Builder().setCustomMenuList(customMenuList).setSecondMenuList(secondMenuList).setDraftMode(
                    AudioEditorLaunchOption.DraftMode.SAVE_DRAFT
                ).setExportPath(exportPath).build()
            HAEUIManager.getInstance().launchEditorActivity(
                requireContext(),
                option,
                object : LaunchCallback() {
                    // Called on launch failure; errMsg is nullable and goes straight into the
                    // toast.
                    override fun onFailed(errCode: Int, errMsg: String?) {
                        Toast.makeText(requireContext(), errMsg, Toast.LENGTH_SHORT).show()
                    }
                })
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(
                requireContext(),
                "Error launching the audio editor",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
