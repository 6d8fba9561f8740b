/*
 * Builds the six register pages of a ViewPager once, in the order of TITLES, and hands them to
 * FragmentPagerAdapter through getItem. FragmentPagerAdapter only asks getItem for a page when the
 * FragmentManager has no fragment under that page's tag yet; otherwise it re-attaches the held
 * one. instantiateItem therefore records what the pager actually attached, and getFragment prefers
 * that record, then a tagged fragment already in the manager, and only then the instance made in
 * the constructor.
 */
package com.evnoren.arbokatapp_for_arcgis.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evnoren.arbokatapp_for_arcgis.view.fragments.RegisterAllgemeinFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.RegisterBewertungFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.RegisterFotoFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.RegisterHistorieFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.RegisterKontrolleFragment;
import com.evnoren.arbokatapp_for_arcgis.view.fragments.RegisterSymptomeFragment;

/**
 * The six register pages of the smartbar: 0 Allgemein, 1 Symptome, 2 Bewertung, 3 Kontrolle (with
 * the Massnahmen), 4 Historie, 5 Fotos. The pages are created up front, so getFragment can be
 * called right after setAdapter, before the pager has instantiated anything.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    /**
     * Page titles by position; their order must match the fragments array, and their length sizes
     * attachedFragments.
     */
    private static final String[] TITLES = {"Allgemein", "Symptome", "Bewertung", "Kontrolle", "Historie", "Fotos"};

    /**
     * Kept so getFragment can search the fragments the manager already holds.
     */
    private final FragmentManager fragmentManager;
    /**
     * Created once per adapter; getItem hands out these same instances.
     */
    private final Fragment[] fragments;
    /**
     * The fragment the pager really shows per position. FragmentPagerAdapter re-attaches a page
     * the FragmentManager still holds (by its tag) instead of calling getItem, e.g. when a new
     * adapter is set on the same pager or the activity was recreated.
     */
    private final Fragment[] attachedFragments = new Fragment[TITLES.length];

    /**
     * The FragmentPagerAdapter(FragmentManager) constructor is deprecated; the warning is
     * suppressed rather than passing a behavior flag.
     */
    @SuppressWarnings("deprecation")
    public FragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        // Positions 0 to 5 here must match TITLES, since getPageTitle and getItem share the index.
        this.fragments = new Fragment[]{
                RegisterAllgemeinFragment.newInstance(),
                RegisterSymptomeFragment.newInstance(),
                RegisterBewertungFragment.newInstance(),
                RegisterKontrolleFragment.newInstance(),
                RegisterHistorieFragment.newInstance(),
                RegisterFotoFragment.newInstance()};
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Called only for a page the manager does not hold yet, so the returned instance may never
        // be shown if an older page fragment is re-attached.
        return fragments[position];
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The superclass either re-attaches a fragment found by tag or adds the one from getItem;
        // the cast holds because both are Fragments.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Overwritten every time the page is instantiated, so this holds the latest instance the
        // pager uses for the position.
        attachedFragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        // Always 6, the length of the array built in the constructor.
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    /**
     * The fragment shown at the position. Before the pager has instantiated the page, a page
     * fragment the FragmentManager already holds for this position is returned (the pager will
     * re-attach it), otherwise the instance created up front.
     */
    public Fragment getFragment(int position) {
        // Once the pager has instantiated the page, this is authoritative and the manager is not
        // searched.
        if (attachedFragments[position] != null) {
            return attachedFragments[position];
        }
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>".
        for (Fragment fragment : fragmentManager.getFragments()) {
            String tag = fragment.getTag();
            // Matching ":" plus the position on the tag end, e.g. position 3 matches a tag ending
            // in ":3"; the pager id part is not checked.
            if (tag != null && tag.startsWith("android:switcher:") && tag.endsWith(":" + position)) {
                return fragment;
            }
        }
        // No page fragment exists for this position yet, so the up-front instance is the one
        // getItem will supply.
        return fragments[position];
    }
}
