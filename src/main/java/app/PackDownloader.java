/*
 * Talks to the login server over a socket with length-prefixed frames. It checks which local pack
 * folders under JTME are out of date, downloads them one at a time, and then asks for the world's
 * MOTD and a game-server join. A daemon reader thread reads each frame and hands it to
 * handlePacket, which drives the rest: the index packet queues tasks, each end-of-pack packet
 * calls nextDownload, and an empty queue reloads assets on the render thread and sends the package
 * and MOTD requests. Files of a pack are written to a .tmp sibling folder and moved over the final
 * folder only when the byte counts match the announced size. Installed versions are kept in
 * packs.properties and compared with the server's index on the next run.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

/**
 * Cliente que conecta ao login server e baixa pacotes de dados do jogo.
 */
public class PackDownloader {
    private Socket socket;
    private DataOutputStream output;
    private DataInputStream input;
    private Thread readerThread;
    private final GameSettings config;
    /**
     * Told to connect to the game server when the redirect packet arrives.
     */
    private Callbacks loginListener;
    /**
     * Set when the MOTD arrives; resumeJoin clears it, so a join is sent at most once per MOTD.
     */
    private boolean loggedIn = false;
    /**
     * Tasks queued by the index packet and taken from the front by nextDownload, one at a time.
     */
    private final Deque<DownloadTask> pendingTasks = new ArrayDeque<>();

    /**
     * The JTME folder in libGDX local storage; every pack folder and the index file live inside
     * it.
     */
    private final File packsDir;
    private final File packsIndexFile;
    /**
     * Keys packN, dictN and sound<locale> hold the version last fully installed; the pack and
     * dictionary values are parsed as int when checked.
     */
    private final Properties packIndex = new Properties();
    /**
     * File being streamed; replaced on each new file header and closed by closeOutput.
     */
    private FileOutputStream currentOutput;

    private DisplayListener progressListener;
    private int totalTasks = 0;
    private int doneTasks = 0;
    /**
     * expectedBytes sums the announced sizes of the queued tasks, completedBytes sums the accepted
     * packs, and receivedBytes counts the pack in flight.
     */
    private long expectedBytes = 0;
    private long completedBytes = 0;
    private long receivedBytes = 0;
    /**
     * Data downloads fill the bar from 0.2 to 1.0; sendLogin and sendPackIndexRequest set 0.1 and
     * 0.2 before it.
     */
    private static final float DATA_PROGRESS_BASE = 0.2f;

    /**
     * Empty file whose presence marks a pack folder as installed; directorySize skips names
     * starting with a dot, so the marker does not affect the check made after a download.
     */
    private static final String COMPLETE_MARKER_NAME = ".complete";

    private int currentPackId = -1;
    private DownloadTask currentTask;
    private int currentPackVersion = -1;
    private long expectedSize = 0;
    /**
     * Set by the pack header: finalDir is where the pack belongs, tmpDir is its .tmp sibling that
     * receives the files, and currentDir is the folder that file names are resolved against.
     */
    private File currentDir = null;
    private File finalDir = null;
    private File tmpDir = null;

    /**
     * A graphics pack counts as installed only if its folder exists, carries the completion
     * marker, has a recursive byte total equal to the announced size, and has a stored version
     * equal to the announced one. Any false result makes the index packet queue the pack again.
     */
    private boolean isPackValid(int packId, int packVersion, long packSize) {
        File dir = new File(packsDir, "pack" + packId);
        if (!dir.exists() || !dir.isDirectory()) return false;

        if (!completeMarkerFor(dir).exists()) return false;

        long localSize = totalLength(dir);
        if (localSize != packSize) return false;

        String key = "pack" + packId;
        if (!packIndex.containsKey(key)) return false;

        int storedVersion = Integer.parseInt(packIndex.getProperty(key));
        return storedVersion == packVersion;
    }

    /**
     * Checks the dictionary against the whole pack3 folder and the dictN version entry; unlike
     * graphics packs it needs no completion marker.
     */
    private boolean isDictValid(int dictType, int dictVersion, long dictSize) {
        File dictsDir = new File(packsDir, "pack3");
        if (!dictsDir.exists() || !dictsDir.isDirectory()) return false;

        long localSize = totalLength(dictsDir);
        if (localSize != dictSize) return false;

        String key = "dict" + dictType;
        if (!packIndex.containsKey(key)) return false;

        int storedVersion = Integer.parseInt(packIndex.getProperty(key));
        return storedVersion == dictVersion;
    }

    /**
     * True when the folder exists and its recursive size equals expectedSize; used for pack5
     * together with a separate version check.
     */
    private boolean isDirComplete(String subDir, long expectedSize) {
        File dir = new File(packsDir, subDir);
        if (!dir.exists() || !dir.isDirectory()) return false;
        return totalLength(dir) == expectedSize;
    }

    /**
     * Sums file sizes recursively, counting every file including dot files; an unreadable folder
     * adds zero.
     */
    private long totalLength(File dir) {
        long sum = 0;
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                sum += f.isFile() ? f.length() : totalLength(f);
            }
        }
        return sum;
    }

    /**
     * Creates the JTME folder and loads the saved index before any packet can be checked against
     * it.
     */
    public PackDownloader(GameSettings config, MainGame app) {
        this.config = config;
        FileHandle handle = Gdx.files.local("JTME");
        handle.mkdirs();
        this.packsDir = handle.file();

        this.packsIndexFile = new File(packsDir, "packs.properties");
        loadPackIndex();
    }

    public void setProgressListener(DisplayListener listener) {
        this.progressListener = listener;
    }

    /**
     * Opens the socket with a connect timeout and starts the reader thread, so responses may
     * arrive as soon as this returns. Every send method writes to the output stream set here, so
     * this must run first.
     */
    public void connect(String host, int port, int timeoutMs) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        output = new DataOutputStream(socket.getOutputStream());
        input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 5000));
        startReader();
    }

    /**
     * Each sender builds a body with PacketWriter and passes it to sendFrame, which adds the
     * length prefix.
     */
    public void sendLogin(int clientVersion, String language, String clientId, int vocation) throws IOException {
        if (progressListener != null) {
            progressListener.setProgress(0.1f);
            progressListener.setLabel(Assets.translate(config.getLanguage(), "id_connect_to_login_server"));
        }
        PacketWriter w = new PacketWriter();
        w.writeByte(3);
        w.writeByte(36);
        w.writeUtf8Prefixed(language);
        w.writeByte(vocation);
        w.writeShort(clientVersion);
        w.writeByte(0);
        w.writeUtf8Prefixed(clientId);

        sendFrame(w.toBytes());
    }

    public void sendHandshake(int packetId, int login) throws IOException {
        PacketWriter w = new PacketWriter();
        w.writeByte(22);
        w.writeShort(packetId);
        w.writeShort(login);
        w.writeShort(96);
        w.writeShort(21);
        sendFrame(w.toBytes());
    }

    /**
     * Its reply, the pack index, starts the download loop in handlePacket.
     */
    public void sendPackIndexRequest(int pixelSize, int hash) throws IOException {
        if (progressListener != null) {
            progressListener.setProgress(0.2f);
            progressListener.setLabel(Assets.translate(config.getLanguage(), "id_connection_to_game_server_established"));
        }

        int encodedPixelSize = encodeValue(pixelSize);
        PacketWriter w = new PacketWriter();
        w.writeByte(19);
        w.writeByte(encodedPixelSize);
        w.writeByte(hash);
        sendFrame(w.toBytes());
    }

    private void sendRequestPackage(int world) throws IOException {
        PacketWriter w = new PacketWriter();
        w.writeByte(18);
        w.writeByte(world);
        sendFrame(w.toBytes());
    }

    private void sendRequestDictionary(int dict) throws IOException {
        PacketWriter w = new PacketWriter();
        w.writeByte(13);
        w.writeByte(dict);
        sendFrame(w.toBytes());
    }

    /**
     * Requests one graphics pack; nextDownload passes 1 as the hash.
     */
    private void sendRequestFile(int packType, int pixelSize, int hash) throws IOException {
        int encodedPixelSize = encodeValue(pixelSize);
        PacketWriter w = new PacketWriter();
        w.writeByte(12);
        w.writeByte(packType);
        w.writeByte(encodedPixelSize);
        w.writeByte(hash);
        sendFrame(w.toBytes());
    }

    private void sendRequestSound(String locale) throws IOException {
        PacketWriter w = new PacketWriter();
        w.writeByte(20);
        w.writeUtf8Prefixed(locale);
        sendFrame(w.toBytes());
    }

    public void sendMotdRequest(int world) throws IOException {
        if (progressListener != null) {
            progressListener.setProgress(0.5f);
            progressListener.setLabel(Assets.translate(config.getLanguage(), "id_motd_received"));
        }
        PacketWriter writer = new PacketWriter();
        writer.writeByte(17);
        writer.writeShort(world);
        sendFrame(writer.toBytes());
    }

    public void sendJoinGame(int world) throws IOException {
        if (progressListener != null) {
            progressListener.setProgress(0.7f);
            progressListener.setLabel(Assets.translate(config.getLanguage(), "id_connect_to_game_server"));
        }
        PacketWriter writer = new PacketWriter();
        writer.writeByte(16);
        writer.writeShort(world);
        sendFrame(writer.toBytes());
    }

    /**
     * Puts the body length as a 16-bit value ahead of the body, so a 5-byte body goes out as 7
     * bytes.
     */
    private void sendFrame(byte[] body) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeShort(body.length);
        writer.writeByteArray(body);
        byte[] packet = writer.toBytes();
        logPacket("C->S", packet);
        output.write(packet);
        output.flush();
    }

    /**
     * Reads frames until interrupted or the stream fails. Each frame starts with a 16-bit length,
     * low byte first, that counts the id byte and the body but not itself: for lo 5 and hi 0, the
     * id and 4 body bytes are read. The frame is rebuilt with its prefix before it is passed on.
     * handlePacket runs on this thread, which is why the asset reload is posted through Gdx.app.
     * Any IOException, including the one raised when the socket is closed, ends the loop through
     * disconnect.
     */
    private void startReader() {
        readerThread = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    int lo = input.readUnsignedByte();
                    int hi = input.readUnsignedByte();
                    int len = (hi << 8) | lo;
                    int packetID = input.readUnsignedByte();
                    byte[] buffer = new byte[len - 1];
                    input.readFully(buffer);
                    byte[] full = new byte[2 + len];
                    full[0] = (byte) lo;
                    full[1] = (byte) hi;
                    full[2] = (byte) packetID;
                    System.arraycopy(buffer, 0, full, 3, buffer.length);
                    logPacket("S->C", full);
                    ByteStreamReader packet = new ByteStreamReader(full, 0);
                    handlePacket(packetID, packet);
                }
            } catch (IOException e) {
                disconnect();
            }
        }, "LoginClient-Response");

        // Daemon, so an open connection does not keep the JVM alive at exit.
        readerThread.setDaemon(true);
        readerThread.start();
    }

    /**
     * The reader starts at the frame start, so the first read skips the length prefix and each
     * case skips the id byte before reading its fields.
     */
    protected void handlePacket(int packetId, ByteStreamReader packet) {
        packet.readUnsignedShort();
        switch (packetId) {
            // Pack header: records the id, version and announced size, then points currentDir at a
            // fresh .tmp sibling of the target folder. Pack 4 goes into a subfolder named by the
            // packet's locale string. A target that resolves outside packsDir drops the
            // connection.
            case 40: {
                packet.readUnsignedByte();
                int pack = packet.readUnsignedByte();
                int ver = packet.readUnsignedShort();
                long size = packet.readInt();
                packet.readUnsignedByte();
                String locale = packet.readLatin1String();

                currentPackId = pack;
                currentPackVersion = ver;
                expectedSize = size;

                File targetDir;

                if (pack == 4) {
                    targetDir = new File(packsDir, "pack" + pack);
                    targetDir = new File(targetDir, locale);
                } else {
                    targetDir = new File(packsDir, "pack" + pack);
                }

                if (!isInside(packsDir, targetDir)) {
                    disconnect();
                    break;
                }

                if (!targetDir.exists()) targetDir.mkdirs();
                finalDir = targetDir;
                tmpDir = tmpFileFor(finalDir);
                // Any .tmp folder left by an interrupted download is wiped first, so files from
                // two attempts never mix.
                deleteRecursively(tmpDir);
                tmpDir.mkdirs();
                currentDir = tmpDir;
                // The byte count restarts for each pack; completedBytes keeps the earlier packs.
                receivedBytes = 0;
                break;
            }

            // Start of one file: closes the previous file and opens the new name under currentDir,
            // creating subfolders. A name that escapes currentDir, or a file that cannot be
            // opened, leaves currentOutput null, and the next data chunk then disconnects.
            case 41: {
                packet.readUnsignedByte();
                String fileName = packet.readLatin1String();
                closeOutput();
                if (currentDir == null) {
                    break;
                }
                File out = new File(currentDir, fileName);
                if (!isInside(currentDir, out)) {
                    break;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                try {
                    currentOutput = new FileOutputStream(out, false);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }

            // Data chunk with a 16-bit length. Progress is (completedBytes + receivedBytes) /
            // expectedBytes, capped at 1 and mapped onto 0.2 to 1.0: with 300 of 1000 bytes done,
            // p = 0.2 + 0.8 * 0.3 = 0.44. A failed write is not counted, so the size check at the
            // end of the pack rejects the pack.
            case 42: {
                packet.readUnsignedByte();
                int length = packet.readUnsignedShort();
                byte[] buffer = packet.readBytes(length);
                if (currentOutput == null) {
                    disconnect();
                    break;
                }
                try {
                    currentOutput.write(buffer);
                    receivedBytes += length;
                    long doneBytes = completedBytes + receivedBytes;
                    float ratio = expectedBytes > 0 ? ((float) doneBytes / (float) expectedBytes) : 1f;
                    if (ratio > 1f) ratio = 1f;
                    float p = DATA_PROGRESS_BASE + (1f - DATA_PROGRESS_BASE) * ratio;

                    if (progressListener != null) {
                        progressListener.setProgress(p);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    if (progressListener != null) {
                        progressListener.showError(1, "Erro ao escrever dados do dicionário");
                    }
                }
                break;
            }

            // End of a pack. The pack is accepted only if the announced size is positive and both
            // the streamed byte count and the on-disk size of tmpDir, without dot files, equal it.
            // On success the old folder is deleted and tmpDir is renamed onto it; if the rename
            // fails, the tmp folder stays and nothing is recorded. A mismatch deletes tmpDir. In
            // every case the next queued task is requested.
            case 43: {
                packet.readUnsignedByte();
                closeOutput();
                long expected = expectedSize;
                long actual = receivedBytes;

                long realSize = tmpDir != null ? directorySize(tmpDir) : -1;
                boolean complete = expected > 0 && actual == expected && realSize == expected;

                if (complete) {
                    deleteRecursively(finalDir);
                    if (!tmpDir.renameTo(finalDir)) {
                        logMessage("renameTo falhou; mantendo tmp para análise: " + tmpDir.getAbsolutePath());
                    } else {
                        // Pack 4 lies in a locale subfolder, but isPackValid looks for the marker in
                        // the pack's own folder.
                        markComplete(currentPackId == 4 ? finalDir.getParentFile() : finalDir);
                        // Recorded only after the rename, so a download cut off midway leaves the
                        // old version number and the pack is fetched again.
                        packIndex.setProperty("pack" + currentPackId, String.valueOf(currentPackVersion));
                        // A dictionary or sound pack counts at its announced version only once it is here.
                        if (currentTask != null && currentTask.kind == DownloadTask.TaskKind.DICTIONARY) {
                            packIndex.setProperty("dict" + currentTask.packType, String.valueOf(currentTask.subType));
                        } else if (currentTask != null && currentTask.kind == DownloadTask.TaskKind.SOUND) {
                            packIndex.setProperty("sound" + currentTask.locale, String.valueOf(currentTask.subType));
                        }
                        savePackIndex();
                    }
                } else {
                    deleteRecursively(tmpDir);
                }
                // Only accepted packs add to completedBytes, so the bytes of a rejected pack no
                // longer count towards progress.
                if (complete) {
                    completedBytes += actual;
                }
                receivedBytes = 0;
                nextDownload();
                break;
            }

            // Pack index: graphics packs, dictionaries, sound entries and a category list, in that
            // order, each led by an unsigned byte count. Every field must be read even when
            // ignored, to keep the reader aligned. Out-of-date graphics packs, the configured
            // dictionary type and an ogg category entry are queued; the third list is read and
            // dropped.
            case 50: {
                packet.readUnsignedByte();
                int imgCount = packet.readUnsignedByte();
                for (int i = 0; i < imgCount; i++) {
                    int imgType = packet.readUnsignedByte();
                    int imgVersion = packet.readUnsignedShort();
                    int imgSize = packet.readInt();
                    int imgSubType = packet.readUnsignedByte();
                    // imgType is the pack number, so type 2 is checked against JTME/pack2.
                    if(!isPackValid(imgType, imgVersion, imgSize)) {
                        int pixelSize = encodeValue(config.getPixelSize());
                        pendingTasks.add(new DownloadTask(DownloadTask.TaskKind.GRAPHICS, imgType, pixelSize, imgSubType, null, imgSize));
                    }
                }

                int dictCount = packet.readUnsignedByte();
                for (int i = 0; i < dictCount; i++) {
                    int dictVersion = packet.readUnsignedShort();
                    int dictSize = packet.readInt();
                    int dictType = packet.readUnsignedByte();
                    if (dictType == config.getDictionaryType()) {
                        if (!isDictValid(dictType, dictVersion, dictSize)) {
                            // The announced version goes in subType so that the end-of-pack
                            // handler can store it under dictN.
                            pendingTasks.add(new DownloadTask(DownloadTask.TaskKind.DICTIONARY, dictType, 0, dictVersion, null, dictSize));
                        }
                    }
                }

                int soundCount = packet.readUnsignedByte();
                for (int i = 0; i < soundCount; i++) {
                    packet.readUnsignedShort();
                    packet.readInt();
                    packet.readLatin1String();
                }

                int catCount = packet.readUnsignedByte();
                for (int i = 0; i < catCount; i++) {
                    int catVersion = packet.readUnsignedShort();
                    int catSize = packet.readInt();
                    String catKey = packet.readLatin1String();
                    if ("ogg".equalsIgnoreCase(catKey)) {
                        // Queued when the size of pack5 differs or when the stored sound version
                        // is missing or different; the versions are compared as strings.
                        if (!isDirComplete("pack5", catSize) || !String.valueOf(catVersion).equals(packIndex.getProperty("sound" + catKey))) {
                            pendingTasks.add(new DownloadTask(DownloadTask.TaskKind.SOUND, 0, 0, catVersion, catKey, catSize));
                        }
                    }
                }

                // expectedBytes becomes the sum of the queued sizes, e.g. 400 and 600 give 1000,
                // the denominator of every later progress value. An empty queue goes straight to
                // the finishing branch of nextDownload.
                savePackIndex();
                totalTasks = pendingTasks.size();
                doneTasks = 0;
                expectedBytes = 0;
                for (DownloadTask task : pendingTasks) {
                    expectedBytes += task.size;
                }
                completedBytes = 0;
                receivedBytes = 0;
                nextDownload();
                break;
            }

            // The fields are read and discarded.
            case 51: {
                packet.readUnsignedByte();
                packet.readUnsignedShort();
                packet.readInt();
                packet.readLatin1String();
                break;
            }

            // Redirect: stores world, host and port in the settings and, unless an account is
            // being created, passes the progress listener to the login listener and has it
            // connect. Client versions above 228 carry one extra byte before the world.
            case 100: {
                packet.readUnsignedByte();
                if (config.getClientVersion() > 228) {
                    packet.readUnsignedByte();
                }

                int world = packet.readUnsignedShort();
                String targetHost = packet.readLatin1String();
                int targetPort = packet.readUnsignedShort();

                config.setGameServerWorld(world);
                config.setGameServerHost(targetHost);
                config.setGameServerPort(targetPort);
                if (this.loginListener != null && !config.isCreatingAccount()) {
                    this.loginListener.setProgressListener(progressListener);
                    this.loginListener.connectToGameServer(targetHost, targetPort);
                }
                break;
            }

            // The connection is closed only when a progress listener exists. disconnect shows its
            // own failure message first, so the server's message is shown after it.
            case 11: {
                packet.readUnsignedByte();
                int errorCode = packet.readUnsignedShort();
                String message = packet.readLatin1String();
                if (progressListener != null) {
                    disconnect();
                    progressListener.showError(errorCode, message);
                }
                break;
            }

            // The MOTD is shown through the listener, and loggedIn lets a later resumeJoin send
            // the join request; the last string is read and dropped.
            case 20: {
                packet.readUnsignedByte();
                int motdId = packet.readUnsignedShort();
                String motd = packet.readLatin1String();
                packet.readLatin1String();

                if (progressListener != null) {
                    progressListener.showMotd(motdId, motd);
                }
                this.loggedIn = true;
                break;
            }

            default: {
                System.out.println("Unk Packet LOGIN ID: 0x" + Integer.toHexString(packetId));
                break;
            }
        }
    }

    public void setLoginListener(Callbacks loginListener) {
        this.loginListener = loginListener;
    }

    /**
     * Does nothing before a MOTD has arrived; a send failure disconnects.
     */
    public void resumeJoin() {
        if (!loggedIn) {
            return;
        }
        loggedIn = false;
        try {
            sendJoinGame(config.getWorldNr());
        } catch (IOException e) {
            disconnect();
        }
    }

    /**
     * Closes any open file, deletes a partial .tmp folder, stops the reader and closes the streams
     * and socket, ignoring close errors. Closing the socket makes a blocked read fail, so the
     * reader loop calls this again; deleting a missing folder and closing closed streams do
     * nothing. Every call reports the login-server failure message to the listener.
     */
    public void disconnect() {
        closeOutput();
        deleteRecursively(tmpDir);
        if (readerThread != null) readerThread.interrupt();
        try { if (output != null) output.close(); } catch (IOException ignored) {}
        try { if (input != null) input.close(); } catch (IOException ignored) {}
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        if (progressListener != null) progressListener.showError(1, Assets.translate(config.getLanguage(), "id_connection_to_login_server_failed"));
    }

    /**
     * One queued download. packType is the pack number for graphics and the dictionary type for
     * dictionaries; locale is set only for sound, and size is the announced byte count used for
     * progress.
     */
    static class DownloadTask {
        enum TaskKind { GRAPHICS, DICTIONARY, SOUND }
        final TaskKind kind;
        final int packType;
        final int pixelSize;
        final int subType; // for a dictionary or the sound pack: the version the index announced
        final String locale;
        final long size;
        DownloadTask(TaskKind kind, int packType, int pixelSize, int subType, String locale, long size) {
            this.kind = kind;
            this.packType = packType;
            this.pixelSize = pixelSize;
            this.subType = subType;
            this.locale = locale;
            this.size = size;
        }
    }

    /**
     * Takes the next task and sends its request; the answer arrives as a pack stream whose
     * end-of-pack packet calls this again. With the queue empty it posts an asset reload for
     * graphics, dictionaries and sound to the render thread, because this runs on the reader
     * thread, then asks for the package and MOTD of the configured world.
     */
    private void nextDownload() {
        if (pendingTasks.isEmpty()) {
            Gdx.app.postRunnable(() ->
                    Assets.reload(new Assets.AssetGroup[]{Assets.AssetGroup.GRAPHICS, Assets.AssetGroup.DICTIONARY, Assets.AssetGroup.SOUND}, config)
            );
            try {
                sendRequestPackage(config.getWorldNr());
                sendMotdRequest(config.getWorldNr());
            } catch (IOException e) {
                disconnect();
            }
            return;
        }
        // doneTasks counts requested tasks, so with totalTasks 3 the first label shows counter 1
        // while the first task downloads.
        doneTasks++;
        String msg = String.format(Assets.translate(config.getLanguage(), "id_downloading_game_data_counter_d_of_maxcounter_d"), doneTasks, totalTasks);
        if (progressListener != null) {
            progressListener.setLabel(msg);
        }
        DownloadTask task = pendingTasks.poll();
        currentTask = task;
        try {
            switch (task.kind) {
                case GRAPHICS:
                    sendRequestFile(task.packType, task.pixelSize, 1);
                    break;
                case DICTIONARY:
                    // The request uses the configured dictionary type, the only type the index
                    // queues.
                    sendRequestDictionary(config.getDictionaryType());
                    break;
                case SOUND:
                    sendRequestSound("ogg");
                    break;
            }
        } catch (IOException e) {
            disconnect();
        }
    }

    /**
     * A missing or unreadable index leaves the properties empty, so every pack fails its version
     * check and is downloaded.
     */
    private void loadPackIndex() {
        if (!packsDir.exists()) packsDir.mkdirs();
        if (packsIndexFile.exists()) {
            try (FileInputStream fis = new FileInputStream(packsIndexFile)) {
                packIndex.load(fis);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites the whole file; a write failure is only printed, so versions recorded in memory are
     * lost on restart.
     */
    private void savePackIndex() {
        try (FileOutputStream fos = new FileOutputStream(packsIndexFile)) {
            packIndex.store(fos, "Packs JTME");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static final boolean VERBOSE_LOG = false;
    private static final boolean TRACE_IO = false;
    private static final boolean DEBUG_PACKETS = false;
    private static final int CHUNK_SIZE = 96;

    private static final int PACKET_BUFFER_SIZE = 64;
    /**
     * Hex of at most max bytes, e.g. {1, -1} with max 8 gives 01 FF; the full length is appended
     * when the dump is cut short.
     */
    private static String hexDump(byte[] data, int max) {
        int n = Math.min(data.length, max);
        StringBuilder sb = new StringBuilder(n * 3);
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X ", data[i] & 0xFF));
        }
        if (data.length > n) sb.append("... (").append(data.length).append(" bytes)");
        return sb.toString();
    }

    private void logPacket(String direction, byte[] full) {

    }

    private int encodeValue(int base) {
        return base;
    }

    private void logMessage(String message) {

    }

    /**
     * Sibling path ending in .tmp, e.g. JTME/pack2 gives JTME/pack2.tmp, in the same parent folder
     * as the target so that renameTo moves it.
     */
    private File tmpFileFor(File finalFile) {
        return new File(finalFile.getAbsolutePath() + ".tmp");
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test. The added separator keeps a base of JTME/pack2 from matching JTME/pack2x, and the base
     * itself does not count as inside. A resolution error counts as outside.
     */
    private boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Like totalLength but skips files whose name starts with a dot; an unreadable folder gives
     * zero.
     */
    private long directorySize(File dir) {
        long total = 0;
        File[] list = dir.listFiles();
        if (list == null) return 0;
        for (File f : list) {
            if (f.isDirectory()) total += directorySize(f);
            else if (!f.getName().startsWith(".")) total += f.length();
        }
        return total;
    }

    /**
     * Deletes the children depth first, then the folder; null or missing input is ignored, and
     * failed deletes are not reported.
     */
    private void deleteRecursively(File dir) {
        if (dir == null || !dir.exists()) return;
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) {
                    deleteRecursively(f);
                }
                f.delete();
            }
        }
        dir.delete();
    }

    private File completeMarkerFor(File dir) {
        return new File(dir, COMPLETE_MARKER_NAME);
    }

    /**
     * If creating the marker fails, the pack does not count as installed at the next index check
     * and is downloaded again.
     */
    private void markComplete(File dir) {
        try {
            completeMarkerFor(dir).createNewFile();
        } catch (IOException ignored) {
        }
    }

    /**
     * The field is cleared even when flush or close fails, so the next file can still be opened.
     */
    private void closeOutput() {
        if (currentOutput == null) return;
        try {
            currentOutput.flush();
            currentOutput.close();
        } catch (IOException ignored) {
        } finally {
            currentOutput = null;
        }
    }
}
