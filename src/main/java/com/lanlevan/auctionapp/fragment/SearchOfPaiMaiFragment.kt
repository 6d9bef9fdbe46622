/*
 * Shows auction rows from a search in a RecyclerView, picking each row's panel by its status
 * string and running a live countdown for status "8" rows whose start time is still ahead. Callers
 * push rows through updateList, which changes the mDataList that the adapter was built on and then
 * redraws the whole list. initData creates the adapter, so updateList and the lifecycle overrides
 * depend on it having run first. The countdown helper starts on resume, stops on pause and is
 * released when the view is destroyed.
 */
package com.lanlevan.auctionapp.fragment

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.makeramen.roundedimageview.RoundedImageView
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.GoodsDetailActivity
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.PaiMaiListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.RvCountDownHelper
import com.lanlevan.auctionapp.view.clickDelay

class SearchOfPaiMaiFragment : BaseFragment() {

    /**
     * The adapter receives this same list object, so adding to it or clearing it changes what the
     * adapter shows.
     */
    private val mDataList = ArrayList<PaiMaiListM.DataBean.RowBean>()
    private lateinit var myRvAdapter: PaiMaiAdapter
    /**
     * When replace is true the list is replaced rather than appended, so callers pass true for a
     * fresh search and false to add a further page.
     */
    fun updateList(replace: Boolean = false, list: ArrayList<PaiMaiListM.DataBean.RowBean>) {
        if (replace) {
            mDataList.clear()
        }
        mDataList.addAll(list)
        myRvAdapter.notifyDataSetChanged()
    }

    override fun initData() {
        (requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        myRvAdapter = PaiMaiAdapter(mDataList)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch).apply {
            adapter = myRvAdapter
        }
    }

    override fun onPause() {
        super.onPause()
        myRvAdapter.stopCountDown()
    }

    override fun onResume() {
        super.onResume()
        myRvAdapter.startCountDown()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        myRvAdapter.destroy()
    }

    inner class PaiMaiAdapter(data: ArrayList<PaiMaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<PaiMaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_paimai_search,
            data
        ) {
        var countDownHelper: RvCountDownHelper

        init {
            // Building the helper needs the fragment's view, so the adapter can only be made once
            // that view exists, which is why initData creates it.
            countDownHelper = RvCountDownHelper(
                this, requireView().findViewById<RecyclerView>(R.id.recyclerViewSearch)
            )
        }

        override fun convert(holder: BaseViewHolder, item: PaiMaiListM.DataBean.RowBean) {
            var llStatusJXZ = holder.getView<LinearLayout>(R.id.llStatusJingXingZhong)
            var llStatusDKS = holder.getView<LinearLayout>(R.id.llStatusDaiKaiShi)
            var ivStatus = holder.getView<ImageView>(R.id.ivStatus)
            var llStatusFinish = holder.getView<LinearLayout>(R.id.llStatusFinish)
            // Holders are recycled, so all three panels are hidden first; without this, a panel
            // left over from an earlier row would still show.
            llStatusFinish.visibility = View.GONE
            llStatusJXZ.visibility = View.GONE
            llStatusDKS.visibility = View.GONE

            CommonTools.showGlideRoundedImage(
                requireContext(),
                (item.picture ?: "").split(",")[0],
                holder.getView<RoundedImageView>(R.id.ivPicture)
            )
            // The countdown block and the button show only when status is "8"; every other status
            // hides both.
            holder.setText(R.id.tvGoodsName, item.name)
                .setGone(R.id.llDaoJiShi, item.status!="8")
                .setGone(R.id.btnDingJia, item.status!="8")
            when (item.status) {
                "8" -> {
                    ivStatus.setImageResource(R.mipmap.icon_daikaipai)
                    llStatusDKS.visibility = View.VISIBLE
                    holder.setText(R.id.tvBianHaoDaiKaiShi, "编号：" + item.id)
                        .setText(R.id.tvQiPaiJiaOfDaiKaiShi, "¥" + item.startingPrice)
                    // Milliseconds until startTime; for example, a start 5 seconds away gives
                    // about 5000, so the row's layout position is added to the helper, while a
                    // value of one second or less removes it.
                    var diffValue = TimeUtils.string2Millis(item.startTime) - System.currentTimeMillis()
                    if(diffValue>1000L){
                        holder.setText(R.id.tvTian, CommonTools.getTian(diffValue))
                        holder.setText(R.id.tvShi, CommonTools.getXiaoShi(diffValue))
                        holder.setText(R.id.tvFen, CommonTools.getFen(diffValue))
                        holder.setText(R.id.tvMiao, CommonTools.getMiao(diffValue))
                        countDownHelper.addPosition2CountDown(holder.layoutPosition)
                    }else{
                        countDownHelper.removeCountDownPosition(holder.layoutPosition)
                    }
                    // This button and the whole-row tap below run the same login check and the
                    // same navigation.
                    holder.getView<View>(R.id.btnDingJia).clickDelay {
                        if(!Constans.isLogin()){
                            startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                            return@clickDelay
                        }
                        startActivity(
                            Intent(
                                requireContext(),
                                GoodsDetailActivity::class.java
                            ).putExtra("goodsId", item.id)
                        )
                    }
                }
                "9" -> {
                    ivStatus.setImageResource(R.mipmap.icon_jinxingzhong)
                    llStatusJXZ.visibility = View.VISIBLE
                    holder.setText(R.id.tvBianHaoJXZ, "编号：" + item.id)
                        .setText(R.id.tvQiPaiJiaOfJZX, "¥" + item.startingPrice)
                        .setText(R.id.tvFinishTime, "结束时间:"+item.endTime)
                }
                else -> {
                    ivStatus.setImageResource(R.mipmap.icon_yijieshu)
                    llStatusFinish.visibility = View.VISIBLE
                    holder.setText(R.id.tvBianHao, "编号:" + item.id)
                        .setText(R.id.tvEndTime, "结束时间:" + item.endTime)
                        .setText(R.id.tvQiPaiJia, "￥:" + item.currentPrice)
                }
            }

            // Without a login, a tap opens the password login screen; otherwise it opens the
            // detail screen with the row id as "goodsId".
            holder.getView<View>(R.id.llAll).clickDelay {
                if(!Constans.isLogin()){
                    startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                    return@clickDelay
                }
                startActivity(
                    Intent(
                        requireContext(),
                        GoodsDetailActivity::class.java
                    ).putExtra("goodsId", item.id)
                )
            }
        }

        /**
         * Called from onDestroyView so the helper is released together with the view it was given.
         */
        fun destroy() {
            countDownHelper.destroy()
        }

        fun stopCountDown() {
            countDownHelper.stopCountDown()
        }

        fun startCountDown() {
            countDownHelper.startCountDown()
        }
    }

    override fun initView(): Int {
        return R.layout.fragment_search_paimai
    }
}
