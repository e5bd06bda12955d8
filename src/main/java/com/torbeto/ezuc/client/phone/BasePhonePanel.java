/*
 * Shows a caller photo on a phone panel and fills it from cached or downloaded contact pictures.
 * The constructor creates the PersonalPhoto, gives it a no-name phone icon fixed at 170 by 170,
 * and registers the panel with the thumbnail cache. Each fetchPhoto overload first cancels the
 * previous PhotoTask. It then tries the big cached photo, then the small one, then a default icon.
 * When the big photo is missing it also starts a server fetch, whose result comes back through
 * loadSuccess or loadFail.
 */
package com.torbeto.ezuc.client.phone;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.IView;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.PhotoTask;
import com.torbeto.ezuc.client.util.ThumbnailCache;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.PhotoType;
import com.torbeto.mobile.ezuc.util.KeyUtil;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.JPanel;

public abstract class BasePhonePanel extends JPanel implements IView, PhotoTask.IPhotoCallBack {
    private static final long serialVersionUID = -6531059519585132901L;
    private PersonalPhoto mCallerPhoto;
    private String mJid;
    private long mId;
    private PhotoTask mPhotoTask;

    public BasePhonePanel() {
        super();
        // The photo must exist before setCallerPhoto runs, because that method does nothing while
        // mCallerPhoto is null.
        mCallerPhoto = new PersonalPhoto();
        setCallerPhoto(UIConstants.ICON_PHONE_NONAME.getImage());
        ThumbnailCache.getInstance().register(this);
    }

    public PersonalPhoto getCallerPhoto() {
        return mCallerPhoto;
    }

    protected void fetchPhoto(LiteContact contact) {
        // Cancelling a still-running task before a new lookup keeps at most one task per panel, so
        // a slow download for an earlier contact is not left running.
        if (mPhotoTask != null) {
            mPhotoTask.cancel(true);
            mPhotoTask = null;
        }
        // A null contact, or one whose photo flag is off, skips the cache and the server and gets
        // the 64-pixel person icon.
        if (contact == null || !contact.isPhotoFlag()) {
            mCallerPhoto.setImage(UIConstants.ICON_PERSON64.getImage());
        } else {
            // Try get photo from cache first
            Image img = ContactManager.getPhotoWithRefresh(UCChatClient.context, PhotoType.BIG, KeyUtil.genEmpKey(contact), true);
            // A cached big photo is enough: it is drawn at 170 by 170 and no server request is
            // made.
            if (img != null) {
                img = GraphicUtil.getPresencedPersonalPhoto(170, 170, img, null, true);
                mCallerPhoto.setImage(img);
            } else {
                // Without a big photo, the small one is shown at 48 by 48 as a stopgap. The server
                // fetch below runs whether or not the small one was found.
                img = ContactManager.getPhotoWithRefresh(UCChatClient.context, PhotoType.SMALL, KeyUtil.genEmpKey(contact), true);
                if (img != null) {
                    img = GraphicUtil.getPresencedPersonalPhoto(48, 48, img, null, true);
                    mCallerPhoto.setImage(img);
                } else {
                    mCallerPhoto.setImage(UIConstants.ICON_PERSON64.getImage());
                }
                // Try get photo from server
                mPhotoTask = new PhotoTask();
                mPhotoTask.setCallBack(this);
                // The employee id follows the path prefix, and the contact's jid is passed too.
                // The task reports back through this panel's callbacks.
                mPhotoTask.execute("/ucrm/employee/showBigPhoto?employeeId=", contact.getId(), this, contact.getJid());
            }
        }
    }

    protected void fetchPhoto(LiteMyContact contact) {
        if (mPhotoTask != null) {
            mPhotoTask.cancel(true);
            mPhotoTask = null;
        }
        if (contact == null || !contact.isPhotoFlag()) {
            mCallerPhoto.setImage(UIConstants.ICON_PERSON64.getImage());
        } else {
            // Try get photo from cache first
            Image img = ContactManager.getExternalPhotoWithRefresh(UCChatClient.context, PhotoType.BIG, contact.getId(), true);
            if (img != null) {
                img = GraphicUtil.getPresencedPersonalPhoto(170, 170, img, null, true);
                mCallerPhoto.setImage(img);
            } else {
                img = ContactManager.getExternalPhotoWithRefresh(UCChatClient.context, PhotoType.SMALL, contact.getId(), true);
                if (img != null) {
                    img = GraphicUtil.getPresencedPersonalPhoto(48, 48, img, null, true);
                    mCallerPhoto.setImage(img);
                } else {
                    mCallerPhoto.setImage(UIConstants.ICON_PERSON64.getImage());
                }
                // Try get photo from server
                mPhotoTask = new PhotoTask();
                mPhotoTask.setCallBack(this);
                // Here the id, written as a decimal string, takes the place of the jid that the
                // LiteContact overload passes.
                mPhotoTask.execute("/ucrm/contact/showBigPhoto?contactId=", contact.getId(), this, String.valueOf(contact.getId().longValue()));
            }
        }
    }


    @Override
    public void loadSuccess(Image bitmap) {
        // A null image from the server still replaces the interim photo, this time with the
        // 32-pixel person icon.
        if (bitmap != null) {
            this.mCallerPhoto.setImage(bitmap);
        } else {
            this.mCallerPhoto.setImage(UIConstants.ICON_PERSON32.getImage());
        }
    }

    @Override
    public void loadFail(String info) {
        // A failure is only logged, so the photo chosen before the fetch stays on screen.
        Log.i(this.getClass().getSimpleName(), "load image fail: " + info);
    }

    /**
     * Preferred, minimum and maximum sizes are all set to 170 by 170 so that layouts can neither
     * stretch nor shrink the photo.
     */
    public void setCallerPhoto(Image bitmap) {
        if (this.mCallerPhoto != null) {
            mCallerPhoto.setImage(bitmap);
            Dimension d = new Dimension(170, 170);
            mCallerPhoto.setPreferredSize(d);
            mCallerPhoto.setMinimumSize(d);
            mCallerPhoto.setMaximumSize(d);
            mCallerPhoto.setImage(bitmap);
            mCallerPhoto.invalidate();
            mCallerPhoto.repaint();
        }
    }

    /**
     * Works like the one-argument form, but the caller chooses the fixed size.
     */
    public void setCallerPhoto(Image bitmap, int width, int height) {
        if (this.mCallerPhoto != null) {
            Dimension d = new Dimension(width, height);
            mCallerPhoto.setPreferredSize(d);
            mCallerPhoto.setMinimumSize(d);
            mCallerPhoto.setMaximumSize(d);
            mCallerPhoto.setImage(bitmap);
            mCallerPhoto.invalidate();
            mCallerPhoto.repaint();
        }
    }

    public String getJid() {
        return mJid;
    }

    public void setJid(String jid) {
        this.mJid = jid;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    protected abstract void doAction();

}
