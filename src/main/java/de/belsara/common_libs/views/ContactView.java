/*
 * Displays one contact at a time from a map keyed by contact type, with one scrollable tab per
 * ContactReference.ContactType. The constructor builds the toolbar, the tabs and a body of four
 * text views. Every change (a tab selection, setContact, clearContacts, selectContactType) ends in
 * showSelected, which looks up the contact under the selected tab and fills or clears the texts.
 * Each tab's tag holds its type, and tab position equals the type's ordinal;
 * getSelectedContactType and selectContactType rely on both.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Communication;
import de.belsara.common_libs.models.Contact;
import de.belsara.common_libs.models.ContactReference;

import java.util.EnumMap;
import java.util.Map;

/**
 * The contacts of an order, one per contact type. A tab per type chooses the contact shown. The
 * toolbar menu holds {@code action_edit}; callers may add items through {@link #getMenu()}.
 */
public class ContactView extends LinearLayout {
    private final Toolbar toolbar;
    private final TabLayout tabs;
    private final TextView nameView;
    private final TextView phoneView;
    private final TextView communicationView;
    private final TextView emptyView;
    /**
     * EnumMap holds at most one contact per type, so a second setContact for the same type
     * replaces the first.
     */
    private final Map<ContactReference.ContactType, Contact> contacts = new EnumMap<>(ContactReference.ContactType.class);

    public ContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        toolbar = new Toolbar(context);
        // When the hint attribute yields null, the title falls back to dv_contacts.
        CharSequence title = FieldView.readText(context, attrs, android.R.attr.hint);
        toolbar.setTitle(title != null ? title : context.getString(R.string.dv_contacts));
        toolbar.inflateMenu(R.menu.view_model_edit);
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tabs = new TabLayout(context);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Tabs are added in values() order, so tab index i matches ordinal i, which is what
        // selectContactType uses to find a tab; the tag lets getSelectedContactType read the type
        // back.
        for (ContactReference.ContactType type : ContactReference.ContactType.values()) {
            tabs.addTab(tabs.newTab().setText(FieldView.resLabel(context, "dv_contact_type_" + type.name(), type.name())).setTag(type));
        }
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        int pad = FieldView.dp(context, 16);
        // Vertical padding is half the horizontal: 16 dp at the sides and 8 dp at top and bottom.
        body.setPadding(pad, pad / 2, pad, pad / 2);
        nameView = FieldView.text(context, 18, true);
        phoneView = FieldView.text(context, 16, false);
        communicationView = FieldView.text(context, 14, false);
        emptyView = FieldView.text(context, 14, false);
        emptyView.setText(R.string.dv_no_contact);
        body.addView(nameView);
        body.addView(phoneView);
        body.addView(communicationView);
        body.addView(emptyView);
        addView(body);
        // Only a new selection needs a refresh; a reselected tab still shows the same contact.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showSelected();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The map is still empty here, so this first call shows dv_no_contact.
        showSelected();
    }

    public Menu getMenu() {
        return toolbar.getMenu();
    }

    public void setActionMenuListener(Toolbar.OnMenuItemClickListener listener) {
        toolbar.setOnMenuItemClickListener(listener);
    }

    /** Shows or hides the edit action. */
    public void setEditable(boolean editable) {
        // The item comes from view_model_edit; the null check covers a menu that no longer holds
        // it.
        MenuItem edit = toolbar.getMenu().findItem(R.id.action_edit);
        if (edit != null) {
            edit.setVisible(editable);
        }
    }

    public void clearContacts() {
        contacts.clear();
        showSelected();
    }

    /** Sets or (with null) removes the contact of a type. */
    public void setContact(ContactReference.ContactType type, Contact contact) {
        // A null type is dropped because EnumMap.put and EnumMap.remove reject or ignore null
        // keys.
        if (type == null) {
            return;
        }
        if (contact == null) {
            contacts.remove(type);
        } else {
            contacts.put(type, contact);
        }
        showSelected();
    }

    public ContactReference.ContactType getSelectedContactType() {
        // getSelectedTabPosition returns -1 when no tab is selected; Math.max turns that into 0,
        // so the first type is reported, e.g. -1 → 0 → values()[0].
        TabLayout.Tab tab = tabs.getTabAt(Math.max(tabs.getSelectedTabPosition(), 0));
        return tab == null ? null : (ContactReference.ContactType) tab.getTag();
    }

    public void selectContactType(ContactReference.ContactType type) {
        if (type == null) {
            return;
        }
        TabLayout.Tab tab = tabs.getTabAt(type.ordinal());
        if (tab != null) {
            tab.select();
        }
        // select() on an already selected tab fires onTabReselected, not onTabSelected, so the
        // refresh is done here explicitly.
        showSelected();
    }

    private void showSelected() {
        // A null type or a type with no entry gives a null contact, which leads to the empty
        // branch.
        Contact contact = contacts.get(getSelectedContactType());
        emptyView.setVisibility(contact == null ? VISIBLE : GONE);
        if (contact == null) {
            FieldView.show(nameView, null);
            FieldView.show(phoneView, null);
            FieldView.show(communicationView, null);
            return;
        }
        FieldView.show(nameView, OrderHeaderView.join(", ", contact.getCompanyName(),
                OrderHeaderView.join(" ", contact.getForeName(), contact.getLastName())));
        FieldView.show(phoneView, contact.getPhoneNumber());
        // Collects the communication infos one per line, skipping null entries, empty infos and
        // any info equal to the phone number so it is not shown twice; e.g. phone "123" with infos
        // ["123", "a@b"] yields "a@b".
        StringBuilder sb = new StringBuilder();
        if (contact.getCommunication() != null) {
            for (Communication c : contact.getCommunication()) {
                if (c != null && !OrderHeaderView.isEmpty(c.getInfo())
                        && !c.getInfo().equals(contact.getPhoneNumber())) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(c.getInfo());
                }
            }
        }
        FieldView.show(communicationView, sb);
    }
}
