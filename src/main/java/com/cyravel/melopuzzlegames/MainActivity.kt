/*
 * Shows a horizontally scrolling, snapping carousel of puzzles for one category, lets the player
 * switch categories with tabs, and opens the game screen for the chosen puzzle. The companion
 * loader rebuilds the shared BaseApplication.puzzleArrayList on every resume and tab change. It
 * reads name and image resource arrays, stored results and unlock flags from preferences, and the
 * adapter then displays that list. Tapping a locked puzzle shows a rewarded ad: the earned-reward
 * callback unlocks the puzzle, and the dismissal callback then either starts the game or asks the
 * user to finish the video. An info fragment slides over a container, and whether it is open is
 * kept across recreation.
 */
package com.cyravel.melopuzzlegames

import a2.AdsHelper
import a2.InfoFragment
import a2.PrefsHelper
import a2.PuzzleCategory
import a2.PuzzleItem
import a2.PuzzleType
import a2.SettingsFragment
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import b2.PuzzleAdapter
import listeners.ValueChangedListener
import com.cyravel.BirdPicturePuzzleGamesFree.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.leochuan.ScaleLayoutManager
import d2.ActivityMainBinding

/**
 * The activity is also the reward listener passed to RewardedAd.show, so an earned reward unlocks
 * whatever selectedPosition holds at that moment.
 */
class MainActivity : AppCompatActivity(), OnUserEarnedRewardListener {

    /**
     * Index of the last tapped puzzle in puzzleArrayList, read by startGame, unlockPuzzle and both
     * ad callbacks, so it must be set before any ad is shown.
     */
    private var selectedPosition: Int = 0
    /**
     * Kotlin property delegation sends every read and write of this property to
     * AdsHelper.rewardedAd, so clearing it here clears the ad held by AdsHelper.
     */
    private var rewardedAd: RewardedAd? by AdsHelper::rewardedAd
    private var layoutManager: ScaleLayoutManager? = null
    private var scrollListener: RecyclerView.OnScrollListener = ScrollListener()
    private val snapHelper = LinearSnapHelper()
    private lateinit var binding: ActivityMainBinding

    private var infoShown: Boolean = false
    private var infoContainerId: Int = 0
    /**
     * Ordinal of the current PuzzleCategory; onCreate restores it from preferences and onResume
     * reloads with it.
     */
    private var category: Int = PuzzleCategory.CATEGORY1.ordinal

    private val context: Context = this
    private var adapter: PuzzleAdapter? = null

    /**
     * Rebuilds the shared list for a category ordinal and installs a fresh adapter over it; first
     * throws NoSuchElementException when no enum constant has that ordinal, such as a stored index
     * larger than the enum. Unlocked taps start the game at once, and locked taps go through the
     * rewarded ad.
     */
    private fun loadCategory(category: Int) {
        val puzzleCategory = PuzzleCategory.values().first { it.ordinal == category }
        PuzzleLoader.loadPuzzles(this, puzzleCategory)
        adapter = PuzzleAdapter(this, BaseApplication.puzzleArrayList)
        adapter!!.setOnItemClickListener(object : PuzzleAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                selectedPosition = position
                if (!BaseApplication.puzzleArrayList[selectedPosition].isLocked) startGame()
                else {
                    AdsHelper.withRewardAd(this@MainActivity) {
                        if (rewardedAd != null) {
                            // The callback is attached before show so that dismissal and show
                            // failures reach rewardCallback.
                            rewardedAd!!.fullScreenContentCallback = rewardCallback
                            rewardedAd!!.show(this@MainActivity, this@MainActivity)
                        } else {
                            updateAdState(true)
                        }
                    }
                }
            }
        })
        binding.puzzleList.adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    /**
     * Saves the current tab index and puzzle position in the main preferences, then passes the
     * chosen PuzzleItem to GamePlayActivity; adapter!! requires loadCategory to have run first.
     */
    private fun startGame() {
        PrefsHelper.putValue(context, PrefsHelper.prefsName(), PrefsHelper.categoryKey(), binding.categoryTabs.getSelectedIndex())
        PrefsHelper.putValue(context, PrefsHelper.prefsName(), PrefsHelper.puzzleKey(), selectedPosition)
        val intent = Intent(applicationContext, GamePlayActivity::class.java)
        startActivity(intent.putExtra(PuzzleItem.extraKey(), adapter!!.getItem(selectedPosition)))
    }

    /**
     * Stores true under the prefix plus position, e.g. position 7 gives "<prefix>_7", which is the
     * key loadPuzzles checks; it also updates the in-memory item so the carousel redraws without a
     * reload.
     */
    private fun unlockPuzzle(position: Int) {
        PrefsHelper.putValue(context, PrefsHelper.unlockPrefsName(), "${PrefsHelper.unlockKeyPrefix()}_$position", true)
        BaseApplication.puzzleArrayList[position].isLocked = false
        adapter?.notifyDataSetChanged()
    }

    /**
     * Removes the fragment only when the remembered container holds an InfoFragment, but clears
     * the flag in every case.
     */
    fun hideInfoFragment() {
        val manager: FragmentManager = supportFragmentManager
        val fragment = manager.findFragmentById(infoContainerId)
        if (fragment is InfoFragment) {
            val transaction = manager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_down, R.anim.slide_up)
                    .remove(fragment)
                    .commit()
        }
        infoShown = false
    }

    /**
     * Records the container so hideInfoFragment and state restore can find the fragment again,
     * then adds a new InfoFragment with slide animations.
     */
    fun showInfoFragment(containerId: Int) {
        infoContainerId = containerId
        val infoFragment = InfoFragment.newInstance()
        val manager: FragmentManager = supportFragmentManager
        val transaction = manager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_down, R.anim.slide_up)
                .add(containerId, infoFragment)
                .addToBackStack(null)
                .commit()
        infoShown = true
    }

    /**
     * Back closes the info panel first; only when the panel is closed does it leave, re-arming
     * BaseApplication's app-open ads before finishing.
     */
    override fun onBackPressed() {
        if (infoShown) {
            hideInfoFragment()
        } else {
            super.onBackPressed()
            (application as? BaseApplication)?.initAppOpenAds()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)

        setContentView(binding.root)
        AdsHelper.loadBanner(binding.bannerAdView, this)
        updateAdState(false)

        // Items off centre shrink down to 0.75 scale, and the snap helper settles the nearest item
        // in the centre after a fling.
        layoutManager = ScaleLayoutManager(
                ScaleLayoutManager.Builder(context, 0)
                        .setMinScale(0.75f)
                        .setOrientation(RecyclerView.HORIZONTAL)
        )
        binding.puzzleList.layoutManager = layoutManager
        snapHelper.attachToRecyclerView(binding.puzzleList)
        // The stored index doubles as the tab selection, so tab positions and enum ordinals are
        // treated as the same numbers.
        category = PrefsHelper.getValue(context, PrefsHelper.prefsName(), PrefsHelper.categoryKey(), PuzzleCategory.CATEGORY1.ordinal)
        // Tabs appear only when the enum has more than one category; with a single category they
        // are INVISIBLE, so they still take up their layout space.
        val isMultiCategory = (PuzzleCategory.values().size > 1)
        if (isMultiCategory) {
            binding.categoryTabs.visibility = View.VISIBLE
            val listOfCategories: ArrayList<String> = ArrayList(resources.getStringArray(R.array.category_names).asList())
            binding.categoryTabs.setValues(listOfCategories)
            binding.categoryTabs.setSelectedIndex(category)
            // A tab change updates category before reloading, so the next onResume shows the same
            // category.
            binding.categoryTabs.setValueChangedListener(object : ValueChangedListener {
                override fun onValueChanged() {
                    category = binding.categoryTabs.getSelectedIndex()
                    loadCategory(binding.categoryTabs.getSelectedIndex())
                }

            })
        } else {
            binding.categoryTabs.visibility = View.INVISIBLE
        }

        binding.infoButton.setOnClickListener {
            if (!infoShown) showInfoFragment(R.id.infoFragmentContainer)
            else hideInfoFragment()
        }
        if (savedInstanceState != null) {
            // Restores the panel flag and its container after recreation, so the info button and
            // back press see whether the fragment was open and find it.
            infoShown = savedInstanceState.getBoolean(fragmentStateKey)
            infoContainerId = savedInstanceState.getInt("info_container")
        }
    }

    /**
     * Writes the panel flag and container id that onCreate reads back after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(fragmentStateKey, infoShown)
        outState.putInt("info_container", infoContainerId)
        super.onSaveInstanceState(outState)
    }

    /**
     * Reloading on each resume picks up results and unlocks written while another screen was in
     * front.
     */
    override fun onResume() {
        super.onResume()
        loadCategory(category)
    }

    private fun updateAdState(showAd: Boolean) {
        // intentionally does nothing
    }

    override fun onUserEarnedReward(rewardItem: RewardItem) {
        unlockPuzzle(selectedPosition)
    }

    /**
     * On dismissal, an item that is still locked means no reward was earned, so a toast asks the
     * user to finish the video; otherwise the game starts. Showing or failing to show clears the
     * shared ad.
     */
    private val rewardCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            Log.d("appdebug", "Reward Ad was dismissed.")
            updateAdState(false)
            if (BaseApplication.puzzleArrayList[selectedPosition].isLocked) {
                Toast.makeText(this@MainActivity, R.string.complete_video_ad, Toast.LENGTH_LONG).show()
            } else {
                startGame()
            }
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            Log.d("appdebug", "Reward Ad failed to show.")
            rewardedAd = null
            Toast.makeText(this@MainActivity, R.string.error_msg, Toast.LENGTH_LONG).show()
        }

        override fun onAdShowedFullScreenContent() {
            Log.d("appdebug", "Ad showed fullscreen content.")
            rewardedAd = null
        }

    }

    private val interstitialCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            BaseApplication.interstitialAd = null
            Log.d("appdebug Ads", "Ad was dismissed, we should start game")
            startGame()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            BaseApplication.interstitialAd = null
            Log.d("appdebug Ads", "Ad failed to show, we should start game")
            startGame()
        }

        override fun onAdShowedFullScreenContent() {
            Log.d("appdebug Ads", "Ad showed fullscreen content.")
        }

    }

    class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
            super.onScrollStateChanged(rv, newState)
        }
    }

    companion object PuzzleLoader {

        private val fragmentStateKey = "state_of_fragment"

        /**
         * inJustDecodeBounds reads only the pixel size without allocating a bitmap; a square image
         * counts as landscape, e.g. 800x800 gives LANDSCAPE and 600x900 gives PORTRAIT.
         */
        private fun detectOrientation(context: Context, puzzle: PuzzleItem): PuzzleItem.Orientation {
            val bmOptions = BitmapFactory.Options()
            bmOptions.inJustDecodeBounds = true
            BitmapFactory.decodeResource(context.resources, puzzle.image, bmOptions)
            val bitmapWidth: Int = bmOptions.outWidth
            val bitmapHeight: Int = bmOptions.outHeight
            if (bitmapWidth >= bitmapHeight) return PuzzleItem.Orientation.LANDSCAPE
            return PuzzleItem.Orientation.PORTRAIT
        }

        /**
         * The stored difficulty name is parsed back with valueOf, which throws
         * IllegalArgumentException for a string that matches no PuzzleType.
         */
        private fun loadDifficulty(context: Context): PuzzleType {
            val difficulty = PrefsHelper.getValue(context, PrefsHelper.prefsName(), PrefsHelper.puzzleTypeKey(), SettingsFragment.defaultPuzzleType().toString())
            return PuzzleType.valueOf(difficulty)
        }

        /**
         * Builds three lists aligned with puzzle index: stored time, level, and an answer flag
         * that is always false. It returns them in the order times, levels, answers, and
         * loadPuzzles casts them back by that position.
         */
        private fun loadPuzzleStats(context: Context, category: PuzzleCategory, namesArraySize: Int): Array<Any> {
            val answers = ArrayList<Boolean>()
            val levels = ArrayList<Int>()
            val times = ArrayList<Long>()

            val type: PuzzleType = loadDifficulty(context)

            for (i: Int in 0 until namesArraySize) {

                var found = false
                // the highest level with a stored result wins
                for (level: Int in SettingsFragment.maxLevel + 1 downTo SettingsFragment.minLevel) {
                    // The key joins category, puzzle index, difficulty and level, so a result
                    // recorded under another difficulty is not found.
                    val puzzleStatKey = "${category}_${i}_${type}_$level"
                    if (PrefsHelper.containsValue(context, PrefsHelper.unlockPrefsName(), puzzleStatKey)) {
                        // The level comes back from the last underscore-separated part, e.g.
                        // "CATEGORY1_3_<type>_2" yields 2.
                        val keyParts = puzzleStatKey.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        levels.add(keyParts[keyParts.size - 1].toInt())
                        times.add(PrefsHelper.getValue(context, PrefsHelper.unlockPrefsName(), puzzleStatKey, 0L))
                        found = true
                        break
                    }
                }
                // A puzzle with no stored result gets level 0 and time 0, so every list stays the
                // same length as the names array.
                if (!found) {
                    levels.add(0)
                    times.add(0)
                }
                answers.add(false)
            }
            return arrayOf(times, levels, answers)
        }

        /**
         * Resource arrays are looked up by name; getIdentifier returns 0 for a missing name, and
         * getStringArray then throws. Images are indexed alongside names, so the images array must
         * be at least as long.
         */
        fun loadPuzzles(context: Context, category: PuzzleCategory) {
            BaseApplication.puzzleArrayList.clear()
            val namesArrayId = context.resources.getIdentifier(category.namesArrayName(), "array", context.packageName)
            val namesArray: Array<String> = context.resources.getStringArray(namesArrayId)
            val imagesArrayId = context.resources.getIdentifier(category.imagesArrayName(), "array", context.packageName)
            val imagesArray: Array<String> = context.resources.getStringArray(imagesArrayId)
            val lastStats: Array<Any> = loadPuzzleStats(context, category, namesArray.size)
            val times = lastStats[0] as ArrayList<Long>
            val levels = lastStats[1] as ArrayList<Int>
            val answers = lastStats[2] as ArrayList<Boolean>

            for (index: Int in namesArray.indices) {
                val item = PuzzleItem()
                item.id = index
                item.name = namesArray[index]
                item.category = category
                // Image strings are drawable resource names resolved at runtime; an unknown name
                // yields id 0.
                val imageId = context.resources.getIdentifier(imagesArray[index], "drawable", context.packageName)
                item.image = imageId
                item.time = times[index]
                item.answer = answers[index]
                item.level = levels[index]
                item.orientation = detectOrientation(context, item)

                // puzzles inside the free share are always unlocked
                if (index <= (namesArray.size * 100) / 100) item.isLocked = false else {
                    // Beyond the free share, a puzzle is locked unless unlockPuzzle stored true
                    // under the matching prefix-and-index key.
                    item.isLocked = !PrefsHelper.getValue(context, PrefsHelper.unlockPrefsName(), "${PrefsHelper.unlockKeyPrefix()}_$index", false)
                }

                BaseApplication.puzzleArrayList.add(item)
            }
        }
    }
}
