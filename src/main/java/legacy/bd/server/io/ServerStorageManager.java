package legacy.bd.server.io;

import java.io.File;
import java.util.List;
import java.util.Map;

import legacy.bd.net.ServiceException;

/**
 * Storage for items addressed by bucket and key. List arguments are matched by position, so items,
 * destinations, sources and targets must have the same length and order.
 */
public interface ServerStorageManager {
    /**
     * Get a single string that the server can give to a client so the client
     *  can upload directly to the storage :)
     * @param bucket
     * @param key Name of item on server, client should use this key as its id
     * @param contentLength
     * @return string to give to client
     */
    String clientUploadToken(String bucket, String key, long contentLength) throws ServiceException;
    String clientUploadToken(String bucket, String key, long contentLength, Map<String, Object> metadata)
            throws ServiceException;

    /**
     * Get a single string that the server can give to a client so it can download
     *  directly from the storage :)
     * @param bucket
     * @param key
     * @return string to give to client
     */
    String clientDownloadToken(String bucket, String key) throws ServiceException;

    /** Downloads items to local
    * @param items Items to download
     * @param destinations Destinations where to download items to
     * @return metadata read along with fileitem in alignment with items and destinations
     * @throws ServiceException Upon error
     */
    List<Map<String, Object>> download(String bucket, List<String> items, List<File> destinations)
            throws ServiceException;

    /** Uploads items
     * @param items ItemMeta to upload
     * @param sources Source files to upload
     * @param metadata
     * @throws ServiceException Upon error
     */
    void upload(String bucket, List<String> items, List<File> sources, List<Map<String, String>> metadata)
            throws ServiceException;

    /** Copies items
     * @throws ServiceException Upon error
     */
    void copy(String fromBucket, List<String> from, String toBucket, List<String> to)
            throws ServiceException;

    /**
     * Deletes items from 'cloud'
     * @param items
     * @throws ServiceException Upon error
     */
    void delete(String bucket, List<String> items) throws ServiceException;

    /**
     * Move files from one item to another (delete + copy basically)
     * @param fromKeys
     * @param toKeys
     * @throws ServiceException Upon error
     */
    void move(String fromBucket, List<String> fromKeys, String toBucket, List<String> toKeys) throws ServiceException;

    /**
   * List the contents of dir.
    * @param bucket
   * @param dir
   * @return List of items, where each entry is a path below @param dir
   */
    List<String> list(String bucket, String dir) throws ServiceException;

    /**
     * Reports whether an item named by bucket and key exists.
     */
    boolean isFileAvailable(String bucket, String name) throws ServiceException;

    /**
     * Merges the given metadata into each item's stored metadata; the outer map is keyed by item
     * id.
     */
    void updateMetadata(String bucket, Map<String, Map<String, Object>> itemMetadataMap) throws ServiceException;

    /**
     * Returns the metadata stored for one item.
     */
    Map getMetadata(String bucket, String itemId) throws ServiceException;

    /**
     * Returns the stored size of an item in bytes.
     */
    long getContentLength(String bucket, String itemId) throws ServiceException;
}
