/*
 * Chooses the arrow image drawn over a difference from the merge operation, direction and hover
 * state, and keeps up to 64 of them in a shared least-recently-used map. getImage looks the key up
 * first; on a miss it picks an ImageConst path, loads it through ImageCache and stores only
 * non-null images.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Relation;
import com.garmedor.script.Delta;
import com.garmedor.text.MergeOp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

public class MergeArrowImage
{
    /**
     * Two keys are equal when direction, kinds map, operation id and hot flag all match, with the
     * map compared by its own equals.
     */
    public static class Key
    {
        private final Map<Relation, Delta.Kind> kinds;
        private final int mergeOpId;
        private final boolean direction;
        private final boolean hot;
        /**
         * Lazily computed hash where 0 means not yet computed, so a key whose hash really is 0
         * recomputes it on each call.
         */
        private volatile int hashCode;
        
        
        public Key(Map<Relation, Delta.Kind> kinds, int mergeOpId, boolean direction,
            boolean hot)
        {
            this.kinds = kinds;
            this.mergeOpId = mergeOpId;
            this.direction = direction;
            this.hot = hot;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if(!(obj instanceof Key))
                return false;
            
            Key key = (Key)obj;
            
            if(this.direction != key.direction)
                return false;
            
            if(!this.kinds.equals(key.kinds))
                return false;
            
            if(this.mergeOpId != key.mergeOpId)
                return false;
            
            if(this.hot != key.hot)
                return false;
            
            return true;
        }
        
        
        @Override
        public int hashCode()
        {
            // Leaves out the hot flag, which keeps equal keys hashing alike; the hot and plain
            // variants of one arrow share a bucket but stay separate entries.
            int result = this.hashCode;
            if(result == 0)
            {
                result = 17;
                result = 31 * result + this.kinds.hashCode();
                result = 31 * result + this.mergeOpId;
                result = 31 * result + (this.direction ? 1 : 0);
                this.hashCode = result;
            }
            return result;
        }
    }
    
    private static final int MAX_CACHE_SIZE = 64;
    
    /**
     * The true flag sets access order, so each get moves its entry to the end; once a put makes
     * the size 65, the least recently used entry is dropped.
     */
    private static final Map<Key, Image> images =
        new LinkedHashMap<Key, Image>(MAX_CACHE_SIZE + 1, 0.75F, true)
        {
            private static final long serialVersionUID = 1L;
            
            
            protected boolean removeEldestEntry(Map.Entry<Key, Image> eldest)
            {
                return (size() > MAX_CACHE_SIZE);
            }
        };
    
    
    public static Image getImage(Map<Relation, Delta.Kind> kinds, MergeOp mergeOp,
        boolean toRight, boolean hot)
    {
        Key key = new Key(kinds, mergeOp.toInt(), toRight, hot);
        {
            Image image = MergeArrowImage.images.get(key);
            if(image != null)
                return image;
        }
        
        Image image = null;
        
        // APPEND selects the add arrows, DELETE the delete arrows and any other operation the
        // replace arrows, each split by direction and hover; for example APPEND, toRight true and
        // hot false give ADD_RIGHT_OVR.
        String path;
        if(mergeOp == MergeOp.APPEND)
        {
            if(toRight)
                path = hot ? ImageConst.ADD_RIGHT_OVR_HOT()
                    : ImageConst.ADD_RIGHT_OVR();
            else
                path = hot ? ImageConst.ADD_LEFT_OVR_HOT()
                    : ImageConst.ADD_LEFT_OVR();
        }
        else if(mergeOp == MergeOp.DELETE)
        {
            if(toRight)
                path = hot ? ImageConst.DELETE_RIGHT_OVR_HOT()
                    : ImageConst.DELETE_RIGHT_OVR();
            else
                path = hot ? ImageConst.DELETE_LEFT_OVR_HOT()
                    : ImageConst.DELETE_LEFT_OVR();
        }
        else if(toRight)
            path = hot ? ImageConst.REPLACE_RIGHT_OVR_HOT()
                : ImageConst.REPLACE_RIGHT_OVR();
        else
            path = hot ? ImageConst.REPLACE_LEFT_OVR_HOT()
                : ImageConst.REPLACE_LEFT_OVR();
        
        if(path != null)
            image = ImageCache.getImage(path);
        
        // A missing image is not cached, so it returns null and is looked up again on the next
        // call.
        if(image != null)
            MergeArrowImage.images.put(key, image);
        
        return image;
    }
    
    
    private MergeArrowImage()
    {
    }
}
