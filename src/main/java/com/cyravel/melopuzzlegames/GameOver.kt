/*
 * Shows the result screen after a puzzle: the title, the earned stars, and buttons to replay, go
 * home or move on. The current puzzle comes from saved state or the intent, falling back to the
 * shared list entry at a stored index. The next puzzle is the one after it by id, wrapping to the
 * first. A locked next puzzle opens only through a rewarded ad, whose reward callback records the
 * unlock and clears isLocked. Going back may show the shared interstitial first, on the counts
 * BaseApplication allows.
 */
package com.cyravel.melopuzzlegames

import a2.AdsHelper
import a2.PrefsHelper
import a2.PuzzleCategory
import a2.PuzzleItem
import a2.SettingsFragment
import a2.SoundHelper
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cyravel.BirdPicturePuzzleGamesFree.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import d2.GameOverBinding

class GameOver : AppCompatActivity(), OnUserEarnedRewardListener {

    companion object {
        private const val TAG = "GameOver"
    }

    private lateinit var puzzleItem: PuzzleItem
    private lateinit var binding: GameOverBinding
    private val context: Context = this
    /**
     * Delegated to AdsHelper.rewardedAd, so reads and writes here act on that shared property.
     */
    private var rewardedAd: RewardedAd? by AdsHelper::rewardedAd
    /**
     * Four slots, filled in onCreate from the four star views; updateStars takes the array size as
     * the star count.
     */
    private val starViews: Array<ImageView?> = arrayOfNulls(4)

    /**
     * Passes the same puzzle back to GamePlayActivity, then finishes so back does not return to
     * this screen.
     */
    private fun onReplayClicked(view: View) {
        val intentPlayGame = Intent(applicationContext, GamePlayActivity::class.java)
        startActivity(
            intentPlayGame.putExtra(
                PuzzleItem.extraKey(),
                puzzleItem
            )
        )
        finish()
    }

    private fun onWatchAdClicked(view: View) {
        // If isLocked is false the next puzzle opens directly; otherwise it opens only after the
        // rewarded ad path completes.
        if (!nextPuzzle.isLocked) {
            openNextPuzzle()
        } else {
            // A held rewarded ad is shown with this activity as the reward listener. With none
            // held, no puzzle opens from this click.
            AdsHelper.withRewardAd(this) {
                if (rewardedAd != null) {
                    rewardedAd!!.fullScreenContentCallback = rewardAdCallback
                    rewardedAd!!.show(this@GameOver, this@GameOver)
                } else {
                    updateRewardState(true)
                }
            }
        }
    }

    // Nothing to update at the moment.
    private fun updateRewardState(showAd: Boolean) {}

    /**
     * Dismissal opens the next puzzle only if onUserEarnedReward has already cleared isLocked;
     * otherwise the complete-video toast shows. The shared ad is nulled once shown or failed, so
     * it is never shown twice.
     */
    private val rewardAdCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            Log.d(TAG, "Reward Ad was dismissed.")
            updateRewardState(false)
            if (nextPuzzle.isLocked) {
                Toast.makeText(this@GameOver, R.string.complete_video_ad, Toast.LENGTH_LONG).show()
            } else {
                openNextPuzzle()
            }
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            Log.d(TAG, "Reward Ad failed to show.")
            rewardedAd = null
            Toast.makeText(this@GameOver, R.string.error_msg, Toast.LENGTH_LONG).show()
        }

        override fun onAdShowedFullScreenContent() {
            Log.d(TAG, "Ad showed fullscreen content.")
            rewardedAd = null
        }
    }

    /**
     * The reward is saved under the index of the next puzzle, which is then unlocked with isLocked = false
     * so the dismiss callback lets it open.
     */
    override fun onUserEarnedReward(item: RewardItem) {
        saveStarsEarned(nextPuzzleIndex)
    }

    private fun openNextPuzzle() {
        startActivity(
            Intent(applicationContext, GamePlayActivity::class.java)
                .putExtra(PuzzleItem.extraKey(), nextPuzzle)
        )
        finish()
    }

    private fun onHomeClicked(view: View) {
        onBackPressed()
    }

    private val interstitialCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {

            // Set the ad reference to null so you don't show the ad a second time.
            BaseApplication.interstitialAd = null
            Log.d("GameOver Ads", "Ad was dismissed, we should play next puzzle")
            openNextPuzzle()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Set the ad reference to null so you don't show the ad a second time.
            BaseApplication.interstitialAd = null
            Log.d("GameOver Ads", "Ad failed to show, we should play next puzzle")
            openNextPuzzle()
        }

        override fun onAdShowedFullScreenContent() {
            // Called when ad is shown.
            Log.d("GameOver Ads", "Ad showed fullscreen content.")
        }
    }

    /**
     * Borders first, then fills. With starsEarned 2, slots 2 and 3 get the border and slots 0 and
     * 1 the filled star. starsEarned is expected within 0..4.
     */
    private fun updateStars(starsEarned: Int) {
        for (i in starsEarned until starViews.size) { // reset the rest of the stars
            starViews[i]?.setImageResource(R.drawable.ic_star_border_24dp)
        }
        for (i in 0 until starsEarned) { // fill the earned stars
            starViews[i]?.setImageResource(R.drawable.ic_star_filled_24dp)
        }
    }

    /**
     * Stores true under the unlock prefix followed by "_" and the index, so index 5 ends in "_5".
     * Clearing isLocked on the in-memory item lets the dismiss callback pass its check without
     * rereading preferences.
     */
    private fun saveStarsEarned(nextPuzzleIndex: Int) {
        PrefsHelper.putValue(
            this, PrefsHelper.unlockPrefsName(), PrefsHelper.unlockKeyPrefix() + "_" + nextPuzzleIndex,
            true
        )
        nextPuzzle.isLocked = false
    }

    /**
     * The press is counted first, so the parity test in showInterstitialIfNeeded sees the new
     * count. When an ad is shown, leaving happens in the callback set on it, which also nulls the
     * shared ad. Otherwise the screen closes at once.
     */
    override fun onBackPressed() {
        SoundHelper.countBackPress(this)
        if (BaseApplication.showInterstitialIfNeeded(this)) {
            if (BaseApplication.interstitialAd != null) {
                BaseApplication.interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent()
                        BaseApplication.interstitialAd = null
                        super@GameOver.onBackPressed()
                        finish()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        super.onAdFailedToShowFullScreenContent(adError)
                        BaseApplication.interstitialAd = null
                        super@GameOver.onBackPressed()
                        finish()
                    }
                })
            }
        } else {
            super.onBackPressed()
            finish()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = GameOverBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AdsHelper.loadBanner(binding.bannerAdView, this)

        // After recreation the saved list replaces the shared one when present, and the saved
        // puzzle is preferred. Failing that, the shared list entry at the stored puzzle index is
        // used, with CATEGORY1's ordinal as the default index.
        if (savedInstanceState != null) {
            // Restore state members from saved instance
            if (savedInstanceState.getParcelableArrayList<PuzzleItem>("PuzzleArrayList") != null) {
                BaseApplication.puzzleArrayList =
                    savedInstanceState.getParcelableArrayList<PuzzleItem>("PuzzleArrayList") as ArrayList<PuzzleItem>
            }
            puzzleItem = savedInstanceState.getParcelable<PuzzleItem>(PuzzleItem.extraKey())
                ?: BaseApplication.puzzleArrayList[PrefsHelper.getValue(
                    this, PrefsHelper.prefsName(),
                    PrefsHelper.puzzleKey(), PuzzleCategory.CATEGORY1.ordinal
                )]
        } else {
            puzzleItem = intent.getParcelableExtra<PuzzleItem>(PuzzleItem.extraKey())
                ?: BaseApplication.puzzleArrayList[PrefsHelper.getValue(
                    this, PrefsHelper.prefsName(),
                    PrefsHelper.puzzleKey(), PuzzleCategory.CATEGORY1.ordinal
                )]
        }

        if (nextPuzzle.isLocked)
            updateRewardState(false)

        starViews[0] = findViewById(R.id.img_star_1)
        starViews[1] = findViewById(R.id.img_star_2)
        starViews[2] = findViewById(R.id.img_star_3)
        starViews[3] = findViewById(R.id.img_star_4)

        // The prompt is offered while the stored flag is false or missing.
        val isPromptShown: Boolean = PrefsHelper.getValue(
            this, PrefsHelper.prefsName(),
            PrefsHelper.promptKey(), false
        )

        if (!isPromptShown) {
            SoundHelper.showPrompt(this)
        }
        binding.titleText.text = SoundHelper.formatTitle(puzzleItem.name)
        // The star count is read from preferences, not computed here;
        // SettingsFragment.defaultStars supplies it when none is stored.
        var starsEarned: Int = PrefsHelper.getValue(
            this, PrefsHelper.prefsName(),
            PrefsHelper.starsKey(), SettingsFragment.defaultStars()
        )
        updateStars(starsEarned)

        binding.secondaryView.visibility = View.INVISIBLE
        binding.auxiliaryView.visibility = View.INVISIBLE
        binding.extraView.visibility = View.INVISIBLE

        binding.replayButton.setOnClickListener { v: View -> onReplayClicked(v) }
        binding.watchAdButton.setOnClickListener { v: View ->
            onWatchAdClicked(v)
        }
        binding.homeButton.setOnClickListener { v: View ->
            onHomeClicked(v)
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        // Save state
        Log.d(TAG, "onSaveInstanceState: ")
        outState.putParcelable(PuzzleItem.extraKey(), puzzleItem)
        outState.putParcelableArrayList(
            "PuzzleArrayList",
            BaseApplication.puzzleArrayList
        )
        super.onSaveInstanceState(outState)
    }

    /**
     * Recomputed from the shared list on each read, so setting isLocked changes the list's own
     * item.
     */
    private val nextPuzzle: PuzzleItem
        get() {
            return BaseApplication.puzzleArrayList[nextPuzzleIndex]
        }
    /**
     * puzzleItem.id is used as a list position. With 10 puzzles, id 3 gives 4 and id 9 wraps to 0.
     */
    private val nextPuzzleIndex: Int
        get() {
            var nextPuzzleIndex = puzzleItem.id // Just open the next puzzle
            if (nextPuzzleIndex < BaseApplication.puzzleArrayList.size - 1) {
                nextPuzzleIndex++
            } else {
                nextPuzzleIndex = 0
            }
            return nextPuzzleIndex
        }
}
