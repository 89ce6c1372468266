/*
 * Supplies ViewPager2 pages: position 0 gives BusScheduleFragment, 1 ScheduleFragment, 2
 * TimetableFragment, and any other position falls back to BusScheduleFragment; pageCount sets how
 * many pages exist.
 */
package app.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class ScreenPagerAdapter (
    fragmentActivity: FragmentActivity,
    private var pageCount: Int
    ) : FragmentStateAdapter(fragmentActivity) {

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> BusScheduleFragment()
            1 -> ScheduleFragment()
            2 -> TimetableFragment()
            else -> BusScheduleFragment()
        }
    }

    override fun getItemCount(): Int = pageCount
}
