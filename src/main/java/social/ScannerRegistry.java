package social;

import app.control.zenlavex.ZenlaVexControl;
import app.lambada.TaskQueue;
import urlcheck.UrlChecker;
import core.AppContext;
import app.platform.Logger;
import messages.MessageCache;
import social.SocialMediaMessage;

import android.accessibilityservice.AccessibilityService;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Patterns;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

public class ScannerRegistry {
    private static final int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    /**
     * Input fields count only if their top lies below 30% of the screen height, rounded up; 2400
     * px gives 720.
     */
    private static final int editTopLimit = (int) Math.ceil((double) screenHeight * 0.3);
    private static final Object lock = new Object();

    private static final HashSet<String> allowedHosts = new HashSet<>(Arrays.asList(
            "m.me"
    ));

    /**
     * Static but filled by the constructor, so it is null until the first getInstance call.
     */
    private static HashMap<String, NodeScanner> scanners;
    private static ScannerRegistry instance;

    private final Set<String> enabledPackages;
    private final SocialMessageChecker checker;
    private final Logger tagFactory = Logger.getInstance();
    private final String tag = tagFactory.tagFor(this);

    private ScannerRegistry(final AppContext ctx) {
        Objects.requireNonNull(ctx);

        ZenlaVexControl config = ZenlaVexControl.getInstance(ctx);
        // enabledPackages is shared with updateEnabledPackages and guarded by lock on every
        // access.
        enabledPackages = config.getSocialApps();
        checker = new SocialMessageChecker(ctx, tagFactory);

        scanners = new HashMap<>();
        scanners.put("com.whatsapp", new WhatsAppScanner());
        scanners.put("com.facebook.orca", new MessengerScanner());
        scanners.put("org.telegram.messenger", new TelegramScanner());
        scanners.put("com.discord", new DiscordScanner());
    }

    static synchronized ScannerRegistry getInstance(AppContext ctx) {
        if (instance == null) {
            instance = new ScannerRegistry(ctx);
        }
        return instance;
    }

    /**
     * Compares the class name with equals, so only a String class name matches.
     */
    private boolean hasEditTextBelowTop(AccessibilityNodeInfo node) {
        CharSequence className = node.getClassName();
        if ((className != null) && className.equals("android.widget.EditText")) {
            Rect rect = new Rect();
            node.getBoundsInScreen(rect);
            return rect.top > editTopLimit;
        }
        return false;
    }

    private boolean hasEditTextOnScreen(AccessibilityService service, SocialMediaMessage message) {
        // WhatsApp messages skip the screen search and always count as having an input field.
        if (!isNotWhatsApp(message)) {
            return true;
        }

        // Breadth-first walk of the active window; null roots and children are skipped.
        LinkedList<AccessibilityNodeInfo> stack = new LinkedList<>();
        stack.add(service.getRootInActiveWindow());
        do {
            AccessibilityNodeInfo node = stack.poll();
            if (node == null) {
                continue;
            }
            if (hasEditTextBelowTop(node)) {
                return true;
            }

            for (int i = 0, childCount = node.getChildCount(); i < childCount; i++) {
                stack.add(node.getChild(i));
            }
        } while (stack.size() > 0);

        return false;
    }

    private boolean isNotWhatsApp(SocialMediaMessage message) {
        return !"com.whatsapp".equals(message.getPackageName());
    }

    private void processNodes(AccessibilityService service, HashSet<SocialMediaMessage> nodes, MessageCache cache) {
        if (nodes == null || nodes.size() == 0) {
            return;
        }

        // Null means not yet checked; the tree walk runs at most once per batch, for the first
        // candidate.
        Boolean hasEditText = null;
        for (SocialMediaMessage message : nodes) {
            String text = message.getText();
            // Messages shorter than 4 characters, without URLs, or already cached are ignored.
            if (text == null || text.length() < 4 || message.getUrls().isEmpty() || cache.contains(message)) {
                continue;
            }

            // Check once whether an input box is on screen
            if (hasEditText == null) {
                hasEditText = hasEditTextOnScreen(service, message);
            }
            // Without an input field below the top area, no message in this batch is queued.
            if (!hasEditText) {
                break;
            }

            // Cached before queuing so the same message is not queued twice by later scans.
            cache.add(message);
            checker.enqueue(message);
        }
    }

    public static void updateEnabledPackages(AppContext ctx, ZenlaVexControl config) {
        ScannerRegistry scanner = ScannerRegistry.getInstance(ctx);
        HashSet<String> packages = config.getSocialApps();
        // Clear and refill happen under lock so isEnabled never sees a half-updated set.
        synchronized (ScannerRegistry.lock) {
            scanner.enabledPackages.clear();
            scanner.enabledPackages.addAll(packages);
        }
    }

    /**
     * Does nothing if the registry was never created.
     */
    static synchronized void clearChecker() {
        if (instance == null) {
            return;
        }
        instance.checker.stopWorker();
    }

    boolean isEnabled(String pkg) {
        synchronized (lock) {
            return enabledPackages.contains(pkg);
        }
    }

    void scanAndCheck(AccessibilityService service, AccessibilityNodeInfo rootNode, String pkg, CharSequence classNodeName, boolean clear) {
        NodeScanner messageScanner = scanners.get(pkg);
        if (messageScanner == null) {
            return;
        }

        HashSet<SocialMediaMessage> results = messageScanner.findNodes(pkg, service, rootNode, classNodeName, clear);
        processNodes(service, results, messageScanner.getConfig());
    }

    private static class SocialMessageChecker extends TaskQueue<SocialMediaMessage> {
        private final LinkedList<Integer> recentKeys = new LinkedList<>();
        private final HashSet<Integer> seenKeys = new HashSet<>();
        private final Logger tagFactory;
        private final String tag;

        public SocialMessageChecker(AppContext ctx, Logger tagFactory) {
            super(ctx, "SocialMessageChecker", false, 10000, 5 * 60);

            this.tagFactory = tagFactory;
            this.tag = tagFactory.tagFor(this);
        }

        /**
         * Key combines package, URL without http or https scheme, and message identity; collisions
         * are possible since it is an int hash.
         */
        private Integer hashKey(SocialMediaMessage message, String url) {
            return message.getPackageName().hashCode() * 31
                    + url.replaceFirst("^(http|https)://", "").hashCode() + 31
                    + message.getIdentityHash();
        }

        private boolean isAllowedLink(String url) {
            Matcher m = Patterns.WEB_URL.matcher(url);
            if (!m.find()) {
                return false;
            }
            String host = m.group(3);
            if (host == null) {
                return false;
            }
            if (host.startsWith("www.")) {
                host = host.substring(4);
            }
            return ScannerRegistry.allowedHosts.contains(host);
        }

        /**
         * Remembers about the last 100 keys; the oldest is evicted first once the list exceeds
         * 100.
         */
        private synchronized boolean isDuplicate(SocialMediaMessage message, String url) {
            // Keep size limited
            if (recentKeys.size() > 100) {
                seenKeys.remove(recentKeys.pop());
            }

            Integer key = hashKey(message, url);
            boolean added = seenKeys.add(key);
            if (added) {
                recentKeys.add(key);
            }
            return !added;
        }

        @Override
        public void processItem(AppContext ctx, SocialMediaMessage message) {
            Set<String> urls = message.getUrls();
            int urlCount = urls.size();
            if (urlCount > 0) {
                // More than 5 URLs spaces submissions 100 ms apart.
                boolean delayRequest = urlCount > 5;
                for (String url : urls) {
                    // Duplicate check runs first, so allowed links still occupy a slot in the
                    // recent keys.
                    if (!this.isDuplicate(message, url) && !this.isAllowedLink(url)) {
                        UrlChecker.getInstance(ctx).addSocialMessage(message, url);
                        if (!delayRequest) continue;
                        try {
                            Thread.sleep(100L);
                            continue;
                        } catch (InterruptedException ex) {}
                    }
                }
            }
        }
    }

}
