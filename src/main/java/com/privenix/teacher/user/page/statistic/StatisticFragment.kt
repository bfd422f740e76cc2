/*
 * Shows the signed-in teacher's name, cellphone and monthly statistics, and runs log out, with
 * StatisticViewModel holding each as live data. onViewCreated sets up the list and the log-out
 * button, then observes three streams. The user fills two text views, the statistic state fills
 * the list or shows a toast, and the log-out state drives the router's loading dialog and
 * navigation. The button checks liveLogoutAction's current value, the same stream the observer
 * reacts to.
 */
package com.privenix.teacher.user.page.statistic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.privenix.teacher.base.BaseFragment
import com.privenix.teacher.user.R
import hx.infrastructure.android.lifecycle.LiveObserveBlock
import hx.infrastructure.collection.ActionState
import hx.infrastructure.collection.DataState
import org.koin.android.viewmodel.ext.android.viewModelByClass

/**
 * The signed-in teacher's page: who is signed in, the recent months' counts and times, and the
 * log-out button, which sits in a bottom bar that BottomNavigationBehavior hides while the list is
 * flung down. After log out every page is removed and the login page shows.
 */
@Route(path = "/user/statistic")
class StatisticFragment : BaseFragment() {

    private val vm: StatisticViewModel by viewModelByClass(StatisticViewModel::class)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_statistic, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rvStatistic = view.findViewById<RecyclerView>(R.id.rvStatistic)
        rvStatistic.layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<Button>(R.id.btnLogout).setOnClickListener {
            // A log out in flight ignores further taps.
            if (vm.liveLogoutAction.value !is ActionState.Loading) vm.logout()
        }

        LiveObserveBlock(this).apply {
            vm.liveUser.observe {
                view.findViewById<TextView>(R.id.tvName).text = it.name
                view.findViewById<TextView>(R.id.tvCellphone).text = it.cellphone
            }
            vm.liveStatisticInfo.observe {
                // Each success builds a new StatisticAdapter instead of updating the old one, so
                // the whole list redraws. A failure keeps whatever rows were already shown.
                when (it) {
                    is DataState.Success -> rvStatistic.adapter = StatisticAdapter(it.data)
                    is DataState.Failure -> Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
                }
            }
            vm.liveLogoutAction.observe {
                // Both Failure and Success dismiss the loading dialog that Loading showed. After a
                // Failure the value is no longer Loading, so the button works again.
                when (it) {
                    is ActionState.Loading -> router.showLoading("退出中...", false)
                    is ActionState.Failure -> {
                        router.dismissLoading()
                        // Falls back to "Oops" when the throwable has no message.
                        Toast.makeText(requireContext(), it.throwable.message ?: "Oops", Toast.LENGTH_SHORT).show()
                    }
                    is ActionState.Success -> {
                        router.dismissLoading()
                        // The back stack is cleared before routing, so the login page pushed next
                        // is not removed with the rest.
                        router.clearBackStack()
                        router.route("/user/login")
                    }
                }
            }
        }
    }
}
