package oracle.adfmf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

/**
 * Adds, attaches, detaches and removes fragments in the container, keyed by tag. Each change is
 * committed and executed at once, so the next findFragmentByTag sees it.
 */
public class FragmentActivityManager {
    private final Container m_container;
    private final FragmentManager m_fm;

    protected FragmentActivityManager(Container container) {
        m_container = container;
        // The FragmentManager is captured once, so the container must supply it at construction
        // time.
        m_fm = m_container.getFragmentManager();
    }

    /**
     * Start a fragment that is referenced by a tag id. The tag id is expected to map to the tag id of a tab as well.
     * If the fragment doesn't exist it will be instantiated and added. If the fragment was previous detached it will be
     * reattached. The transaction is committed and executed immediately.
     * @param tagId    tag name that identifies the fragment
     * @param fragBundle    must contain a "class" key referencing the class of the fragment to instantiate
     * @return true if the fragment was started
     */
    public boolean startFragment(final String tagId, final Bundle fragBundle) {
        boolean bStarted = false;
        Fragment frag = m_fm.findFragmentByTag(tagId);
        FragmentTransaction ft = m_fm.beginTransaction();
        if (frag == null) {
            bStarted = true;
            // fragment doesn't exist yet, create it
            frag =
                    Fragment.instantiate(m_container, BundleHelper.getClassString(fragBundle),
                                         fragBundle);
            // The fragment goes into the tab host's content view under tagId, which is the only
            // handle used for later lookups.
            ft.add(m_container.getTabHost().getContainerId(),
                   frag, tagId);
        } else if (frag.isDetached()) {
            // fragment exists but was detached previously, so reattach it.
            bStarted = true;
            ft.attach(frag);
        }
        // Committed even when nothing was queued because the fragment is already attached; the
        // method then returns false.
        commit(ft);
        // Applies the commit synchronously; otherwise the add or attach would only happen on a
        // later main-loop pass.
        m_fm.executePendingTransactions();
        return bStarted;
    }

    /**
     * Stops a fragment referenced by a tag id. The fragment is detached but not removed from the FragmentManager.
     * @param tagId tag name that identifies the fragment
     */
    public void stopFragment(final String tagId) {
        Fragment frag = m_fm.findFragmentByTag(tagId);
        if (frag != null && !frag.isDetached()) {
            FragmentTransaction ft = m_fm.beginTransaction();
            ft.detach(frag);
            commit(ft);
            m_fm.executePendingTransactions();
        }
    }

    /**
     * Return the fragment associated with tagId
     * @param tagId tag name that identifies the fragment
     * @return The Fragment that was found for the tagId, may be null if no such fragment or it is removed.
     */
    public Fragment getFragment(final String tagId) {
        return m_fm.findFragmentByTag(tagId);
    }

    /**
     * Returns the fragment associated with the container's current feature id
     * @return current fragment
     */
    public Fragment getCurrentFragment() {
        return getFragment(m_container.getCurrentFeatureId());
    }

    /**
     * Destroys a fragment. The fragment is detached if needed and then removed.
     * @param tagId tag name to identify the fragment.
     */
    public void destroyFragment(String tagId) {
        Fragment frag = m_fm.findFragmentByTag(tagId);
        if (frag != null) {
            FragmentTransaction ft = m_fm.beginTransaction();
            // Fragments already detached, such as those left by stopFragment, go straight to
            // removal.
            if (frag.isDetached() == false) {
                ft.detach(frag);
            }
            ft.remove(frag);
            commit(ft);
            m_fm.executePendingTransactions();
        }
    }

    /**
     * Commit a FragmentTransaction. This allows state loss.
     * For more information, see {@link FragmentTransaction#commitAllowingStateLoss()}
     */
    public static void commit(final FragmentTransaction ft) {
        // Allowing state loss keeps commits made after the activity saved its state from throwing
        // IllegalStateException. Such changes may be lost if the activity is recreated.
        if (ft != null)
            ft.commitAllowingStateLoss();
    }
}
