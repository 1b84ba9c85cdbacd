/*
 * Mirrors the children of one Realtime Database path into an in-memory list of T, setting each
 * entity's id from its child key. A child listener adds, replaces or removes items as events
 * arrive and republishes the same list, and a one-time value listener sets the loaded flag when
 * the first full snapshot has come. Writes go to the database and never touch the list here; it
 * changes only when the matching event comes back. reload replaces both LiveData objects, so
 * observers must fetch them again afterwards.
 */
package org.calbenex.nowhere.browserforchildren.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import org.calbenex.nowhere.browserforchildren.Debug;

public class FirebaseListDataSource<T extends IdentifiableEntity> {
    private List<T> mList;
    private Boolean mDataLoaded;
    private MutableLiveData<List<T>> mLiveList;
    private MutableLiveData<Boolean> mLiveDataLoaded;
    private Class<T> mType;

    private DatabaseReference mDatabaseReference;

    /**
     * Keeping one listener instance lets removeEventListener detach exactly the listener that was
     * added.
     */
    ChildEventListener childEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
            Debug.remote("  onChildAdded " + getType().getName() +" key=" + dataSnapshot.getKey());
            try {
                // If the snapshot holds no value, getValue returns null and setId throws; the
                // catch logs this and the child is skipped.
                T entity = dataSnapshot.getValue(getType());
                entity.setId(dataSnapshot.getKey());
                Debug.local("  added " + entity);
                // Appended in arrival order; onChildMoved only logs, so the list never follows a
                // later reordering.
                mList.add(entity);
                mLiveList.setValue(mList);

            } catch(Exception e) {
                Debug.remote("Exception onChildAdded: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
            Debug.remote("  onChildChanged " + getType().getName() + " key=" + dataSnapshot.getKey());

            try {
                T entity = dataSnapshot.getValue(getType());
                String dataSnapshotid = dataSnapshot.getKey();
                entity.setId(dataSnapshotid);
                Debug.local("  changed " + entity);

                // Linear search by id; if no item matches, the list stays as it was but is still
                // republished.
                for (int i=0; i<mList.size(); i++) {
                    if (mList.get(i).getId().equals(dataSnapshotid)) {
                        mList.set(i, entity);
                        break;
                    }
                }

                mLiveList.setValue(mList);
            } catch(Exception e) {
                Debug.remote("Exception onChildChanged: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
            Debug.remote("  onChildRemoved " + getType().getName() + " key=" + dataSnapshot.getKey());

            try {
                String dataSnapshotid = dataSnapshot.getKey();

                for (int i = 0; i < mList.size(); i++) {
                    if (mList.get(i).getId().equals(dataSnapshotid)) {
                        Debug.local("  removed " + mList.get(i));
                        mList.remove(i);

                        break;
                    }
                }
                mLiveList.setValue(mList);
            } catch(Exception e) {
                Debug.remote("Exception onChildRemoved: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
            Debug.remote("  onChildMoved " + getType().getName() +" key=" + dataSnapshot.getKey());
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
            Debug.remote("  onCancelled " + getType().getName() +" :" + databaseError.toException());
        }
    };

    ValueEventListener valueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            Debug.remote("  done loading " + snapshot.getChildrenCount() + " items");
            // Set once per reload, since the value listener fires a single time.
            mDataLoaded = true;
            mLiveDataLoaded.setValue(mDataLoaded);
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
            Debug.remote("  error loading, " + error.getDetails());
        }
    };

    public FirebaseListDataSource(Class<T> type, String root) {
        mType = type;
        Debug.local("FirebaseListDataSource() constructor on " + getType().getSimpleName());
        setRootAndReload(root);
    }

    public void setRootAndReload(String root) {
        Debug.local("  setting root " + getType().getSimpleName() + " root=" + root);
        // The old root's listeners go, or its children would go on filling the new list.
        if (mDatabaseReference != null) {
            mDatabaseReference.removeEventListener(childEventListener);
            mDatabaseReference.removeEventListener(valueEventListener);
        }
        // Must point at the new path before reload attaches the listeners to it.
        mDatabaseReference = FirebaseDatabase.getInstance().getReference(root);
        reload();
    }

    public void reload() {
        Debug.remote("Reload FirebaseListDataSource: " + getType().getSimpleName());
        // Fresh objects each time, so a LiveData returned earlier keeps the old list and gets no
        // further updates.
        mLiveList = new MutableLiveData<>();
        mLiveDataLoaded = new MutableLiveData<>();
        mList = new ArrayList<>();
        mDataLoaded = false;
        mLiveList.setValue(mList);
        // setValue must run on the main thread, so reload and the constructor must be called
        // there.
        mLiveDataLoaded.setValue(mDataLoaded);

        // Removing first keeps a repeated reload from attaching the listeners twice; once added,
        // onChildAdded fires for each existing child and refills the empty list.
        mDatabaseReference.removeEventListener(childEventListener);
        mDatabaseReference.removeEventListener(valueEventListener);
        mDatabaseReference.addChildEventListener(childEventListener);
        mDatabaseReference.addListenerForSingleValueEvent(valueEventListener);
    }

    public Class<T> getType() {
        return mType;
    }

    public LiveData<List<T>> getLiveList() {
        return mLiveList;
    }

    public LiveData<Boolean> getLiveDataLoaded() {
        return mLiveDataLoaded;
    }

    public List<T> getList() {
        return mList;
    }

    /**
     * Items get their id from the child key, so getId() is set here; the result is null when no
     * item has that id.
     */
    public T getItem(String id) {
        for (T item : mList) {
            if (item.getId().equals(id)) {
                return item;
            }
        }

        return null;
    }

    public void editItem(T item) {
        Debug.remote("Editing " + item);

        // The id is cleared on a copy, leaving the caller's object and the list untouched, and it
        // lives on as the child key, which the listeners copy back into the id. item.getId() must
        // not be null; a new id creates a child and an existing one replaces it.
        T cloned = (T) item.clone();
        cloned.setId(null);
        mDatabaseReference.child(item.getId()).setValue(cloned);
    }

    public void removeItem(String itemId) {
        Debug.remote("Removing " + getClass().getName() + " id=" + itemId);

        mDatabaseReference.child(itemId).removeValue();
    }
}
