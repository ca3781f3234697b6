/*
 * Builds and runs an undecorated Swing launcher for a multiplayer game project. It loads a
 * GtaProject, then rebuilds the whole content pane on every navigate call from one page builder
 * plus a shared header, an optional sidebar and a footer. Selection, account sessions, the running
 * download worker and the sponsored feed live in instance fields. These fields are changed from
 * listeners, Swing timers and SwingWorker process/done callbacks, and those changes are usually
 * followed by another navigate. The footer's status label, progress bar and file button are
 * recreated on each rebuild, so updateProgress always writes to the newest ones. Static helpers at
 * the end create the custom-painted panels, buttons, chips and scroll panes that every page uses.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

public final class GtaLauncher {
    /**
     * Pages the launcher can show. Each has a title that is translated through tr each time it is
     * displayed, and an icon glyph that only the sidebar style of nav puts in front of the title.
     */
    private enum Page {
        OVERVIEW("Огляд","⌂"), SERVERS("Сервери","▤"), PROFILE("Кабінет гравця","◉"), NEWS("Новини","▧"), PACKS("Модпаки","⬡"), STORE("Магазин","◇"), HELP("Як підключитися","↗");
        final String title; final String icon; Page(String title,String icon){this.title=title;this.icon=icon;}
    }
    /**
     * Shared palette. button compares backgrounds with == against GOLD and BLUE to choose their
     * special gradients, so callers must pass these exact constants, not equal new Color values.
     */
    private static final Color BACK=new Color(13,25,39), PANEL=new Color(35,49,65), EDGE=new Color(83,111,136),
                               MUTED=new Color(169,186,204), TEXT=new Color(233,241,248), BLUE=new Color(36,133,207),
                               GLASS_TOP=new Color(39,51,70,237), GLASS_BOTTOM=new Color(24,37,54,241),
                               GOLD=new Color(255,201,91), GREEN=new Color(123,216,172), GRAPHITE=new Color(44,47,49),
                               TEAL=new Color(82,221,229);
    private static final String PROMOTION_FEED="https://studio.example/launcher-builder/?sponsored=1&sponsoredGame=gta";
    private static final String PROMOTION_PLANS="https://studio.example/launcher-builder/?services=1&offer=promotion";
    /**
     * Decoration for graphite surfaces. NONE leaves the plain gradient, CORNERS adds the
     * gold-to-teal brackets from accentCorners, and LINE draws one teal line along the top edge
     * that fades out at both ends.
     */
    private enum Trim { NONE, CORNERS, LINE }
    /**
     * Installed and imported packs live under the user's home directory. packTile opens
     * PACK_ROOT/<sha256>/files for an installed pack, so each pack is stored under its own hash.
     */
    private static final Path PACK_ROOT=Path.of(System.getProperty("user.home"),".play-game","gta","packs");
    /**
     * Current UI language, read at class load with UK as the argument. The header's language menu
     * replaces, saves and reapplies it and then rebuilds the page, so every label must go through
     * tr during a build rather than being cached.
     */
    private static LauncherLanguage language = LauncherLanguage.read(LauncherLanguage.UK);
    private static String tr(String text) { return language.translate(text); }
    /**
     * accountApi stays null when the project sets no account endpoint. The profile, store and
     * login code only offers project-account actions when it is non-null.
     */
    private final JFrame window=new JFrame(); private final GtaProject project; private final GtaAccountApi accountApi;
    /**
     * Per-user preferences hold the game folder under the key game, the omp-launcher path under
     * omp, and per-server nicknames under keys produced by gameNicknameKey.
     */
    private final Preferences prefs=Preferences.userNodeForPackage(GtaLauncher.class).node("gta-ua");
    /**
     * Artwork is loaded once from the classpath, and any of these images may be null when the
     * resource is missing. backdrop then paints only its plain fill, and several callers fall back
     * to city.
     */
    private final BufferedImage city=image("gta-city.png"),car=image("gta-car.png"),player=image("gta-player.png"),
        newsArt=image("gta-news.jpg");
    /**
     * Cache of store artwork keyed by the product's icon glyph, filled lazily by productCard.
     */
    private final Map<String,BufferedImage> storeArt=new HashMap<>();
    /**
     * This selection state survives page rebuilds. page decides which builder navigate calls.
     * server and pack drive the footer combo boxes, the overview cards, the help steps, and the
     * connect and file actions.
     */
    private Page page=Page.OVERVIEW; private GtaProject.Server server; private GtaProject.Pack pack;
    /**
     * Forum sign-in, set by forumLogin and editNickname. When present, its name takes priority in
     * accountName.
     */
    private ForumIdentity account;
    /**
     * Project-site session and the last profile fetched for it. Workers compare against the
     * session they captured, so results that arrive after a logout or a new login are dropped.
     */
    private GtaAccountApi.Session gameSession; private GtaAccountApi.Profile gameProfile;
    /**
     * profileMessage is the last profile-load error, shown in gold on the profile and store pages.
     * accountBusy blocks overlapping login, link, nickname and checkout requests. profileBusy
     * blocks overlapping profile polls.
     */
    private String profileMessage=""; private boolean accountBusy,profileBusy;
    /**
     * catalogAttempted makes only the first store visit start a load; after that only the timer
     * polls. products starts as the project's own list and is replaced only when a fetched catalog
     * differs from it.
     */
    private boolean catalogBusy,catalogAttempted; private List<GtaProject.Product> products;
    /**
     * Locally imported packs, read from PACK_ROOT once at construction and then kept current by
     * importPack. availablePacks appends them after the project's packs.
     */
    private final List<GtaProject.Pack> localPacks=GtaPacks.localPacks(PACK_ROOT);

    /**
     * download is the single running pack worker. While it is non-null, importPack and packAction
     * refuse to start another one, and the footer button becomes a cancel action. status,
     * fileAction and progress point at the widgets of the latest footer.
     */
    private SwingWorker<?,?> download; private JLabel status; private JButton fileAction;
    /**
     * When progressText is set, it replaces the default installed or not-installed status line in
     * updateProgress.
     */
    private JProgressBar progress; private String progressText;

    /**
     * Last reported progress percentage. A negative value gives an indeterminate bar only while a
     * worker runs; in every other case it is drawn as 0.
     */
    private int percent=-2;

    /**
     * Root content pane. navigate empties and refills it on every page change.
     */
    private final JPanel frame=panel(new BorderLayout(0,0));
    public static void main(String[] args)throws IOException{
        // Keeps any antialiasing setting already given on the command line and otherwise turns it
        // on. This runs before any window is created.
        System.setProperty("awt.useSystemAAFontSettings",System.getProperty("awt.useSystemAAFontSettings","on"));
        // Only the exact pair --project <path> selects a project file; any other arguments pass
        // null to GtaProject.load.
        GtaProject project=GtaProject.load(args.length==2&&"--project".equals(args[0])?Path.of(args[1]):null);
        // --check, as the only argument, prints the title and the server and pack counts and exits
        // without a window. It cannot be combined with --project, because each form needs its own
        // exact argument count.
        if(args.length==1&&"--check".equals(args[0])){System.out.println(project.title()+" / "+project.servers().size()+" servers / "+project.packs().size()+" packs");return;}
        SwingUtilities.invokeLater(()->new GtaLauncher(project).show());
    }
    /**
     * A blank accountApi setting leaves the field null. The first server and the first available
     * pack (project packs before local imports) become the initial selection, or null when the
     * lists are empty.
     */
    GtaLauncher(GtaProject project){this.project=project;this.accountApi=project.accountApi().isBlank()?null
        :new GtaAccountApi(project.accountApi());
        this.products=project.products();server=project.servers().stream().findFirst().orElse(null);
        pack=availablePacks().stream().findFirst().orElse(null);}
    void show(){
        // The language is applied before the first navigate builds any component.
        language.applyToSwing();
        window.setTitle("PLAY-GAME · "+project.title()+" Multiplayer Launcher");
        // The window has no native frame, so the header supplies dragging and the minimize,
        // maximize and close controls.
        window.setUndecorated(true); window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        window.setMinimumSize(new Dimension(960,610)); window.setSize(1280,726); window.setLocationRelativeTo(null);
        frame.setOpaque(true); frame.setBackground(BACK); frame.setBorder(BorderFactory.createLineBorder(EDGE));
        window.setContentPane(frame); navigate(Page.OVERVIEW); window.setVisible(true);
        // Promotions refresh every 60 seconds, but only while the servers page is showing, and
        // only for published or demo projects. Swing timers fire on the event thread, so the
        // handlers can change fields directly.
        if(project.published()||project.demo())new Timer(60_000,e->{if(page==Page.SERVERS)refreshPromotions();}).start();
        // The 10-second poll only starts when there is something to poll. It refreshes the profile
        // on the profile and store pages, and the catalog on the store page; each call is guarded
        // by its own busy flag.
        if(accountApi!=null||!project.catalogUrl().isBlank())
            new Timer(10_000,e->{
                if(page==Page.PROFILE||page==Page.STORE)refreshGameProfile();
                if(page==Page.STORE)refreshCatalog();
            }).start();
    }
    /**
     * Rebuilds the window for next: header, page body, optional sidebar and footer are all created
     * anew. Any state a page needs must therefore live in fields, not in its old components.
     */
    private void navigate(Page next){
        // The first store visit starts a catalog load; later reloads come from the timer.
        page=next; if(page==Page.STORE&&!catalogAttempted)refreshCatalog(); frame.removeAll();
        // Only the overview paints the city image behind its header and footer. Other pages use a
        // transparent panel over the frame's BACK fill.
        JPanel content=page==Page.OVERVIEW?backdrop(city,.23f):panel(new BorderLayout());
        content.add(header(),BorderLayout.NORTH); JPanel body=panel(new BorderLayout(12,0));
        // The switch expression covers every Page constant, so a new page will not compile until
        // it has a builder here.
        JPanel center=switch(page){case OVERVIEW->overview();case SERVERS->servers();case PROFILE->profile();case NEWS->news();
            case PACKS->packs();case STORE->store();case HELP->help();};
        // Packs and help get their own darkened city backdrop; help uses .78 and packs .67.
        if(page==Page.PACKS||page==Page.HELP){JPanel shell=backdrop(city,page==Page.HELP?.78f:.67f);shell.add(center);center=shell;}
        // The sidebar appears on servers, news, packs and help. Overview, profile and store get
        // their links in the header instead.
        body.add(center,BorderLayout.CENTER); if(page!=Page.OVERVIEW&&page!=Page.PROFILE&&page!=Page.STORE)body.add(sidebar(),BorderLayout.EAST);
        content.add(body,BorderLayout.CENTER); content.add(footer(),BorderLayout.SOUTH); frame.add(content);
        // Entering the servers page also fetches promotions at once instead of waiting for the
        // timer.
        frame.revalidate(); frame.repaint(); if(page==Page.SERVERS&&(project.published()||project.demo()))refreshPromotions();
    }
    private JPanel header(){
        // The header is wrapped in shell, which puts the window controls above it.
        JPanel shell=panel(new BorderLayout()); shell.setBorder(new EmptyBorder(1,18,0,18));
        JPanel header=page==Page.OVERVIEW?graphite(new BorderLayout(12,0),7,Trim.NONE)
            :glass(new BorderLayout(12,0),10,false);
        JPanel bar=panel(new BorderLayout());
        JPanel traffic=panel(new FlowLayout(FlowLayout.RIGHT,6,2));
        // The brand icon is 31 px on the overview and 36 px on other pages.
        JPanel brand=inline(9); brand.add(new JLabel(new GtaIcon(GtaIcon.Symbol.BRAND,GOLD,page==Page.OVERVIEW?31:36)));
        JPanel names=column(1); JPanel network=panel(new FlowLayout(FlowLayout.LEADING,0,0));
        network.add(title("PLAY-GAME",17,TEXT)); network.add(title(".org",17,new Color(255,93,102)));
        names.add(network); JPanel gameBadge=panel(new FlowLayout(FlowLayout.LEADING,0,0));
        gameBadge.add(title(project.title()+(project.demo()?tr(" · Демо"):""),11,MUTED));
        // A published project adds a verified chip. Its icon, font and padding are changed after
        // iconChip creates it, giving a brighter and smaller chip.
        if(project.published()){gameBadge.add(Box.createHorizontalStrut(6));
            JLabel verified=iconChip(tr("Підтверджено"),new Color(29,62,81),new Color(141,215,245),GtaIcon.Symbol.CHECK);
            verified.setIcon(new GtaIcon(GtaIcon.Symbol.CHECK,new Color(110,212,248),11));
            verified.setFont(verified.getFont().deriveFont(Font.BOLD,10f));
            verified.setBorder(new EmptyBorder(2,5,2,5));
            verified.setToolTipText(tr("Опублікований випуск Play-Game Launcher Studio")); gameBadge.add(verified);}
        names.add(gameBadge); brand.add(names); header.add(brand,BorderLayout.WEST);
        JPanel nav=panel(new FlowLayout(FlowLayout.CENTER,2,0));
        // Header links use the transparent nav style and appear only on pages that have no
        // sidebar.
        if(page==Page.OVERVIEW||page==Page.PROFILE||page==Page.STORE)for(Page item:List.of(Page.OVERVIEW,Page.SERVERS,Page.NEWS,Page.PACKS,Page.HELP))nav.add(nav(item,false));
        header.add(nav,BorderLayout.CENTER);
        JPanel actions=inline(12); JPanel accountPanel=panel(new GridBagLayout()); accountPanel.setBorder(new EmptyBorder(4,0,0,0));
        // The profile button shows the signed-in name, and switches to a check icon once either a
        // forum account or a project session exists.
        JButton profileButton=iconButton(accountName(tr("Профіль гравця")),
            account==null&&gameSession==null?GtaIcon.Symbol.PROFILE:GtaIcon.Symbol.CHECK,
            page==Page.OVERVIEW?GRAPHITE:new Color(47,62,82),()->navigate(Page.PROFILE));
        profileButton.setBorder(new EmptyBorder(5,9,5,9));
        profileButton.setToolTipText(account==null?tr("Відкрити кабінет гравця"):tr("Підтверджений обліковий запис форуму"));
        JButton languages=button("▾",page==Page.OVERVIEW?GRAPHITE:PANEL,null);
        languages.setIcon(new LanguageFlag(language)); languages.setIconTextGap(5);
        // The language button copies the profile button's preferred height so both line up in the
        // flow.
        languages.setBorder(new EmptyBorder(5,7,5,7)); languages.setPreferredSize(new Dimension(49,profileButton.getPreferredSize().height));
        languages.getAccessibleContext().setAccessibleName(language.menuLabel());
        languages.setToolTipText(language.menuLabel());
        // Picking a language saves and reapplies it, clears any status message already translated
        // in the old language, and rebuilds the current page.
        languages.addActionListener(event->language.showMenu(languages,value->{language=value;
            language.save();language.applyToSwing();progressText=null;navigate(page);},true));
        actions.add(languages);
        actions.add(profileButton); accountPanel.add(actions); header.add(accountPanel,BorderLayout.EAST);
        traffic.add(windowControl(GtaIcon.Symbol.WINDOW_MINIMIZE,tr("Згорнути"),()->window.setState(Frame.ICONIFIED)));
        // Maximize toggles between MAXIMIZED_BOTH and NORMAL, depending on the current state.
        traffic.add(windowControl(GtaIcon.Symbol.WINDOW_MAXIMIZE,tr("Розгорнути або відновити"),()->
            window.setExtendedState(window.getExtendedState()==Frame.MAXIMIZED_BOTH?Frame.NORMAL:Frame.MAXIMIZED_BOTH)));
        traffic.add(windowControl(GtaIcon.Symbol.WINDOW_CLOSE,tr("Закрити"),window::dispose)); bar.add(traffic,BorderLayout.EAST);
        // Dragging the header moves the undecorated window.
        MouseAdapter drag=new MouseAdapter(){private Point origin;public void mousePressed(MouseEvent e){origin=SwingUtilities.convertPoint(e.getComponent(),e.getPoint(),window);}
            // A drag is ignored while the window is maximized. origin is the press point relative
            // to the window, whichever inner panel got it, so the window's top-left is placed that
            // far from the pointer.
            public void mouseDragged(MouseEvent e){if(origin==null||window.getExtendedState()==Frame.MAXIMIZED_BOTH)return;Point p=e.getLocationOnScreen();
                window.setLocation(p.x-origin.x,p.y-origin.y);}};
        // The listener goes on every non-button container of the header, so a drag that starts
        // anywhere on the bar moves the window while buttons keep their clicks.
        for(JComponent component:List.of(bar,header,brand,nav,names,network,gameBadge)){component.addMouseListener(drag);component.addMouseMotionListener(drag);}
        shell.add(bar,BorderLayout.NORTH); shell.add(header,BorderLayout.CENTER); return shell;
    }
    /**
     * Two styles. Sidebar buttons carry the icon and turn solid blue when selected; header links
     * are transparent and muted unless selected.
     */
    private JButton nav(Page item,boolean sidebar){
        if(sidebar)return button(item.icon+"  "+tr(item.title),page==item?new Color(24,93,140):PANEL,()->navigate(item));
        boolean selected=page==item; JButton button=button(tr(item.title),new Color(0,0,0,0),()->navigate(item));
        button.setForeground(selected?(page==Page.OVERVIEW?GOLD:TEXT):MUTED);
        // A selected link gets a 2 px bottom line and 2 px less bottom padding, so selected (7+2)
        // and unselected (9+0) links keep the same height.
        button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0,0,
            selected?2:0,0,page==Page.OVERVIEW?TEAL:new Color(101,200,249)),
            new EmptyBorder(9,10,selected?7:9,10))); return button;
    }
    /**
     * Title-bar button with only an icon; the label becomes its accessible name and tooltip
     * because no text is shown.
     */
    private static JButton windowControl(GtaIcon.Symbol symbol,String label,Runnable action){
        JButton button=button("",new Color(0,0,0,0),action); button.setIcon(new GtaIcon(symbol,TEXT,14));
        button.getAccessibleContext().setAccessibleName(label); button.setToolTipText(label);
        button.setBorder(new EmptyBorder(0,0,0,0)); button.setPreferredSize(new Dimension(28,24)); return button;
    }
    /**
     * Right rail 232 px wide: page navigation at the top, and forum and game-folder shortcuts at
     * the bottom.
     */
    private JPanel sidebar(){
        JPanel rail=panel(new BorderLayout(0,12)); rail.setPreferredSize(new Dimension(232,0));
        rail.setBorder(new EmptyBorder(16,0,14,14));
        JPanel navigation=glass(new BorderLayout(),9,false); JPanel stack=column(6);
        for(Page item:List.of(Page.OVERVIEW,Page.SERVERS,Page.NEWS,Page.PACKS,Page.HELP)){
            JButton button=nav(item,true); button.setHorizontalAlignment(SwingConstants.LEFT);
            button.setPreferredSize(new Dimension(0,36)); stretch(button); stack.add(button);}
        navigation.add(stack); rail.add(navigation,BorderLayout.NORTH);
        JPanel support=glass(new BorderLayout(),9,false); JPanel links=column(6); JButton forum=button(tr("↗  Сайт / форум проєкту"),PANEL,()->open(project.forum()));
        forum.setHorizontalAlignment(SwingConstants.LEFT);
        // Opens the saved game folder if it still exists as a directory; otherwise it asks for
        // one.
        JButton folder=iconButton(tr("Папка гри / клієнт"),GtaIcon.Symbol.FOLDER,PANEL,()->{String selected=prefs.get("game",""); if(!selected.isBlank()&&Files.isDirectory(Path.of(selected)))folder(Path.of(selected));else pickGame();});
        for(JButton control:List.of(forum,folder)){stretch(control);links.add(control);} support.add(links);
        rail.add(support,BorderLayout.SOUTH); return rail;
    }
    /**
     * Overview page: a hero card (title, server chips, pack status, latest news, tags) and a
     * control card, placed by hand on a board with no layout manager.
     */
    private JPanel overview(){
        JPanel hero=graphite(new BorderLayout(),20,Trim.CORNERS); JPanel text=column(9);
        // The subtitle is split at the first space that comes before a '['. For 'City Life
        // [RolePlay]' the title line shows the project title with a colon plus 'City Life', and
        // '[RolePlay]' gets its own line. Without a bracket, the whole subtitle stays on the title
        // line.
        String[] parts=project.subtitle().split(" (?=\\[)",2);
        JPanel title=column(0); JPanel titleLine=inline(8);
        // The colon is left out when the first part of the subtitle is blank.
        JLabel first=title(project.title()+(parts[0].isBlank()?"":":"),29,new Color(255,230,174));
        first.setToolTipText(project.title()); titleLine.add(first);
        if(!parts[0].isBlank()){JLabel second=title(parts[0],29,GOLD);
            second.setToolTipText(project.subtitle()); titleLine.add(second);} title.add(titleLine); if(parts.length>1)title.add(title(parts[1],26,GOLD));
        text.add(title);
        JPanel tags=inline(6);
        if(server==null)tags.add(chip(tr("Обери сервер"),GRAPHITE,MUTED));
        else{tags.add(iconChip(server.address(),GRAPHITE,TEXT,GtaIcon.Symbol.SERVER));
            if(!server.load().isBlank()){JLabel load=iconChip(server.load(),GRAPHITE,TEXT,GtaIcon.Symbol.USERS);load.setToolTipText(server.load()+tr(" гравців"));tags.add(load);}
            if(!server.ping().isBlank())tags.add(iconChip(server.ping(),new Color(31,51,49),GREEN,GtaIcon.Symbol.SIGNAL));}
        text.add(tags); text.add(Box.createVerticalStrut(4));
        JPanel modpack=graphite(new BorderLayout(9,0),9,Trim.CORNERS);
        modpack.add(new JLabel(new GtaIcon(GtaIcon.Symbol.SHIELD,new Color(133,211,244),25)),BorderLayout.WEST);
        JPanel info=column(2); String modpackTitle=pack==null?tr("Модпаки"):pack.toString();
        JLabel titleLabel=title(modpackTitle,14,TEXT); titleLabel.setToolTipText(modpackTitle); info.add(titleLabel);
        // The installed state comes from GtaPacks.installed for the pack's sha256. It adds the
        // installed suffix to the details and a green check on the right.
        boolean installed=pack!=null&&GtaPacks.installed(PACK_ROOT,pack.sha256());
        String details=pack==null? tr("Список модпаків проєкту") : pack.details();
        if(installed)details=details.isBlank()?tr("Файли встановлено"):details+tr(" · Встановлено");
        if(!details.isBlank())info.add(title(details,12,MUTED));modpack.add(info);
        if(installed)modpack.add(new JLabel(new GtaIcon(GtaIcon.Symbol.CHECK,GREEN,19)),BorderLayout.EAST);
        stretch(modpack); text.add(modpack);
        // Only the first news entry is shown here, and clicking it opens the news page. HTML is
        // disabled because headlines come from project data.
        if(!project.news().isEmpty()){GtaProject.News headline=project.news().get(0);
            JButton newsTitle=button(headline.title(),new Color(0,0,0,0),()->navigate(Page.NEWS));newsTitle.putClientProperty("html.disable",true);
            newsTitle.setFont(newsTitle.getFont().deriveFont(11f));newsTitle.setIcon(new GtaIcon(GtaIcon.Symbol.UPDATE,GOLD,19));
            newsTitle.setIconTextGap(7);newsTitle.setForeground(new Color(255,228,164));newsTitle.setHorizontalAlignment(SwingConstants.LEFT);
            newsTitle.setToolTipText(headline.title()+(headline.date().isBlank()?"":" · "+headline.date()));newsTitle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            JPanel banner=surface(new BorderLayout(),2,true,false,new Color(70,52,28,249),new Color(45,34,22,249),Trim.CORNERS);
            banner.add(newsTitle);if(!headline.date().isBlank()){JLabel date=title(headline.date(),11,new Color(224,205,171));date.setBorder(new EmptyBorder(0,8,0,8));banner.add(date,BorderLayout.EAST);}stretch(banner);text.add(banner);}
        // Server tags are split on '·' with any surrounding whitespace, so 'RP · Voice' becomes
        // two chips.
        if(server!=null&&!server.tags().isBlank()){JPanel marks=inline(5);for(String mark:server.tags().split("\\s*·\\s*"))marks.add(chip(mark,GRAPHITE,MUTED));text.add(marks);}hero.add(text,BorderLayout.NORTH); JPanel controlCard=graphite(new BorderLayout(0,8),12,Trim.CORNERS);
        // The photo falls back to the city image when the car artwork is missing.
        JPanel photo=backdrop(car==null?city:car,.10f); photo.setPreferredSize(new Dimension(0,131));photo.setBorder(BorderFactory.createLineBorder(EDGE));
        controlCard.add(photo,BorderLayout.NORTH); JPanel actions=column(7);
        // The gta.overview-edge property makes button paint corner accents. Check files runs
        // packAction with verifyOnly true for the current pack.
        for(JButton action:List.of(iconButton(tr("Шлях до гри"),GtaIcon.Symbol.FOLDER,GRAPHITE,this::pickGame),iconButton(tr("Перевірити файли"),GtaIcon.Symbol.SHIELD,GRAPHITE,()->packAction(pack,true)),iconButton(tr("Копіювати IP"),GtaIcon.Symbol.COPY,GRAPHITE,()->copy(server)))){action.setBorder(new EmptyBorder(5,8,5,8));action.putClientProperty("gta.overview-edge",true);stretch(action);actions.add(action);} actions.add(Box.createVerticalStrut(3)); actions.add(title("Invision Community 5",13,TEXT));
        actions.add(title(accountName(tr("Профіль гравця")),11,MUTED)); controlCard.add(actions); JPanel overviewBoard=new JPanel(null){
            // Manual layout scaled to the board width. At 1280 px: pad max(16, 21)=21, hero width
            // max(425, 568)=568, control card width max(224, 280)=280 at x 1280-21-280=979. The
            // hero sits at 17.1% of the height with at least 298 px, the control card at 14.7%
            // with at least 324.
            @Override public void doLayout(){int width=getWidth(),height=getHeight(),pad=Math.max(16,(int)(width*.017)),major=Math.max(425,(int)(width*.444)),side=Math.max(224,(int)(width*.219));placeOverviewCard(hero,pad,major,height,.171,298);placeOverviewCard(controlCard,width-pad-side,side,height,.147,324);}
        };
        overviewBoard.setOpaque(false); overviewBoard.add(hero); overviewBoard.add(controlCard); return overviewBoard;
    }
    // Places a card at a fraction of the board height while keeping it inside the board.
    private static void placeOverviewCard(JPanel card,int x,int width,int height,double ratio,int minHeight){
        int preferred=Math.max(minHeight,card.getPreferredSize().height);
        // The top is the ratio position, moved up so the bottom keeps an 8 px margin, but never
        // above 8. Board 500 high, ratio .171, preferred 350: y=min(85, 142)=85, height 350.
        int y=Math.min((int)(height*ratio),Math.max(8,height-preferred-8));
        // A board shorter than the card cuts the card's height to fit: board 300 gives y=8 and
        // height min(350, 292)=292.
        card.setBounds(x,y,width,Math.min(preferred,Math.max(0,height-y)));
    }
    /**
     * Servers page. A search field and client chips drive one filter routine that rebuilds the
     * rows, with sponsored listings from ads placed first.
     */
    private JPanel servers(){
        JPanel shell=section(tr("Сервери GTA Multiplayer"),tr("Обери сервер і клієнт для підключення"));
        JPanel northPanel=column(7); JTextField search=field("");
        search.getAccessibleContext().setAccessibleName(tr("Пошук сервера за назвою або IP"));
        search.putClientProperty("hint",tr("Пошук сервера за назвою або IP…"));
        JPanel chips=row(4); JPanel rows=column(7); JScrollPane listScroll=scroll(rows);
        // Maps each rendered sponsored row to its impression token. It is cleared on every filter
        // run, so only current rows are tracked.
        Map<JPanel,String> impressions=new LinkedHashMap<>();
        // Reports each sponsored row once, when it becomes visible in the list.
        Runnable trackVisibility=()->{if(!listScroll.isShowing())return;Rectangle visible=listScroll.getViewport().getViewRect();
            for(Map.Entry<JPanel,String> item:impressions.entrySet())if(visible.intersects(item.getKey().getBounds())
                &&countedAds.add(LauncherFeed.impressionKey(item.getValue())))LauncherFeed.impression(item.getValue());};
        // Every scroll or resize of the viewport checks again which sponsored rows are visible.
        listScroll.getViewport().addChangeListener(event->trackVisibility.run());
        // A one-element array, so the chip listeners and the filter lambda can share and change
        // the active mode filter.
        String[] selectedMode={""};
        Runnable filter=()->{rows.removeAll();impressions.clear();String text=search.getText().strip().toLowerCase(Locale.ROOT);
            Set<String> sponsored=new HashSet<>();
            // Sponsored entries are read as sponsored.N.0 name, .1 address, .2 click link, .3
            // impression token and .4 client, for N from 0 to 99. The loop stops at the first
            // missing name, so the numbering must have no gaps.
            for(int item=0;item<100;item++){String prefix="sponsored."+item+".",name=ads.getProperty(prefix+"0");
                if(name==null)break;String address=ads.getProperty(prefix+"1",""),click=ads.getProperty(prefix+"2",""),client=ads.getProperty(prefix+"4","");
                // Entries without an address or click link, or that LauncherFeed.active rejects,
                // are skipped without ending the loop.
                if(address.isBlank()||click.isBlank()||!LauncherFeed.active(ads,prefix))continue;
                // serverKey removes duplicate sponsored entries. The same key set then hides
                // project servers with the same address and client, so the sponsored row replaces
                // the ordinary one.
                if(!matchesServer(name+" "+address,client,text,selectedMode[0])||!sponsored.add(serverKey(address,client)))continue;
                JPanel row=adRow(new GtaProject.Server(name,address,client,"","","",""),click);rows.add(row);
                // Only rows that have an impression token are tracked for visibility.
                String shown=ads.getProperty(prefix+"3");if(shown!=null)impressions.put(row,shown);}
            for(GtaProject.Server item:project.servers()){
                if(sponsored.contains(serverKey(item.address(),item.client())))continue;
                if(!matchesServer(item.name()+" "+item.address()+" "+item.tags(),item.client(),text,selectedMode[0]))continue;
                rows.add(serverRow(item));}
            // An empty result shows one 'not found' label.
            if(rows.getComponentCount()==0)rows.add(title(tr("Серверів не знайдено"),14,MUTED)); rows.revalidate(); rows.repaint();
            // The visibility check is deferred so the new rows have been laid out and have real
            // bounds.
            SwingUtilities.invokeLater(trackVisibility);};
        // Kept so refreshPromotions can render the list again when new ads arrive.
        renderServers=filter;
        search.getDocument().addDocumentListener(new DocumentListener(){public void changedUpdate(DocumentEvent e){filter.run();}public void insertUpdate(DocumentEvent e){filter.run();}public void removeUpdate(DocumentEvent e){filter.run();}});
        // The empty mode means all, and its chip starts blue because selectedMode starts empty.
        for(String gameMode:new String[]{"","RolePlay","Drift / Freeroam","GangWar","Race","SA-MP / open.mp","MTA","GTA V"}){JButton filterChip=button(gameMode.isEmpty()?tr("Усі"):gameMode,gameMode.isEmpty()?BLUE:PANEL,null); filterChip.setBorder(new EmptyBorder(7,8,7,8));
            // Clicking a chip stores its mode, recolors all chips so only this one is blue, and
            // runs the filter again.
            filterChip.addActionListener(event->{selectedMode[0]=gameMode;for(Component chip:chips.getComponents())chip.setBackground(chip==filterChip?BLUE:PANEL);filter.run();}); chips.add(filterChip);}
        northPanel.add(search); northPanel.add(chips); JPanel serverList=panel(new BorderLayout(0,10)); serverList.add(northPanel,BorderLayout.NORTH); serverList.add(listScroll,BorderLayout.CENTER);
        JPanel vip=warmCard(new BorderLayout(12,0),9); vip.add(title(tr("✦  VIP & РЕКЛАМА · Просування серверів Play-Game"),13,GOLD));
        vip.add(button(tr("Переглянути тарифи"),GOLD,()->open(PROMOTION_PLANS)),BorderLayout.EAST); serverList.add(vip,BorderLayout.SOUTH); shell.add(serverList); filter.run();return shell;
    }
    /**
     * Search and filter ignore case. An empty search matches everything because every string
     * contains the empty string; the empty filter does the same through the default branch.
     */
    private static boolean matchesServer(String text,String client,String search,String filter){
        if(!(text+" "+client).toLowerCase(Locale.ROOT).contains(search))return false;
        // Two filters are client groups: 'sa-mp / open.mp' accepts either client, and 'gta v'
        // accepts FiveM or RAGE:MP. Any other filter must appear as a substring, so 'RolePlay'
        // matches text containing 'roleplay' in any case.
        return switch(filter.toLowerCase(Locale.ROOT)){case "sa-mp / open.mp"->openMp(client);case "gta v"->
            client.equalsIgnoreCase("FiveM")||client.equalsIgnoreCase("RAGE:MP");
            default->(text+" "+client).toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));};
    }
    /**
     * Lowercased, so 'Host:7777|MTA' and 'host:7777|mta' give the same key.
     */
    private static String serverKey(String address,String client){return (address+"|"+client).toLowerCase(Locale.ROOT);}
    /**
     * Sponsored row: gold heading, address and client, plus copy, details and connect actions.
     * Details goes through open, which only accepts https links.
     */
    private JPanel adRow(GtaProject.Server server,String url){JPanel row=warmCard(new BorderLayout(12,0),9);
        JPanel text=column(4); text.add(title(tr("Реклама")+" · "+server.name(),14,GOLD));
        text.add(title(server.address()+" · "+server.client(),12,TEXT)); row.add(text); JPanel actions=inline(6);
        actions.add(iconButton(tr("Копіювати IP"),GtaIcon.Symbol.COPY,PANEL,()->copy(server))); actions.add(button(tr("Про сервер"),PANEL,()->open(url)));
        actions.add(button(tr("Підключитися"),GOLD,()->connect(server))); row.add(actions,BorderLayout.EAST);clipHeight(row,70);return row;}
    /**
     * ads is the last fetched sponsored feed. countedAds keeps impression keys already reported
     * and survives page rebuilds, so each key is reported once per run. loadingAds prevents
     * overlapping fetches.
     */
    private Properties ads=new Properties(); private final Set<String> countedAds=new HashSet<>(); private boolean loadingAds;
    private Runnable renderServers;
    private void refreshPromotions(){
        // Skips the fetch while one is running; done clears the flag whether or not the fetch
        // succeeded.
        if(loadingAds)return;loadingAds=true;
        new SwingWorker<Properties,Void>(){protected Properties doInBackground()throws Exception{
            return LauncherFeed.fetch(PROMOTION_FEED,1024*1024);}
            // Any failure leaves an empty feed, so no sponsored rows appear until a later fetch
            // succeeds. An interrupted wait also restores the thread's interrupt flag.
            protected void done(){loadingAds=false;try{ads=get();}catch(InterruptedException e){Thread.currentThread().interrupt();ads=new Properties();}
                catch(ExecutionException e){ads=new Properties();}
                // Renders again only if the user is still on the servers page.
                if(page==Page.SERVERS&&renderServers!=null)renderServers.run();}}.execute();}
    private JPanel serverRow(GtaProject.Server server){
        // The selected server's row is drawn raised and gets a gold connect button.
        JPanel row=glass(new BorderLayout(),0,server==this.server); row.setPreferredSize(new Dimension(600,75));
        int imageIndex=project.servers().indexOf(server);
        // Artwork rotates by the server's first position in the project list: index 0 uses the
        // news image, 1 the car, 2 the city, and then it repeats.
        JPanel image=artwork(imageIndex%3==0?newsArt:imageIndex%3==1?car:city,76,53);
        JPanel id=column(5); JLabel name=title(server.name(),14,TEXT); name.setToolTipText(server.name());
        // Shows the status after a dot, or the client when the status is blank. It is green only
        // when the status equals the translated online word, ignoring case.
        id.add(name); id.add(title(server.status().isBlank()?server.client():"● "+server.status(),11,server.status().equalsIgnoreCase(tr("Онлайн"))?GREEN:MUTED));
        JPanel playerBlock=column(5); if(!server.load().isBlank())
            {playerBlock.add(iconChip(server.load(),PANEL,TEXT,GtaIcon.Symbol.USERS)); JProgressBar loadMeter=gauge();
                loadMeter.setPreferredSize(new Dimension(101,5)); loadMeter.setValue(playerPopulation(server.load())); playerBlock.add(loadMeter);}
        JLabel latency=server.ping().isBlank()?title(server.client(),11,MUTED):iconChip(server.ping(),PANEL,GREEN,GtaIcon.Symbol.SIGNAL);
        JPanel address=column(4); JButton copy=iconButton(server.address(),GtaIcon.Symbol.COPY,PANEL,()->copy(server)); copy.setToolTipText(tr("Копіювати ")+server.address()); copy.setFont(new Font(Font.MONOSPACED,Font.PLAIN,11)); stretch(copy); address.add(copy);
        if(!server.tags().isBlank()){JLabel tags=title(server.tags(),11,MUTED);tags.setToolTipText(server.tags());address.add(tags);}
        // Connecting first selects this server, then rebuilds the page so the highlight moves to
        // this row.
        JButton connect=button(tr("Підключитися"),server==this.server?GOLD:BLUE,()->{this.server=server;connect();navigate(Page.SERVERS);});
        JPanel content=new JPanel(null){
            @Override public void doLayout(){
                int width=getWidth()-20;
                // Absolute positions. Below 710 px of usable width (row width minus 20) a compact
                // arrangement is used.
                if(width<710){
                    // Compact example, width 600: telemetry at max(196, 222)=222, address at 324,
                    // connect button at 482 with a fixed width of 118.
                    int telemetryX=Math.max(196,(int)(width*.37)), addressX=telemetryX+102, buttonX=width-118;
                    image.setBounds(10,12,50,50); id.setBounds(68,15,telemetryX-75,47);
                    playerBlock.setBounds(telemetryX,8,95,37); latency.setBounds(telemetryX,47,70,21);
                    address.setBounds(addressX,9,buttonX-addressX-8,58); connect.setBounds(buttonX,20,118,34); return;}
                // Wide example, width 900: player column at max(261, 374)=374, latency at max(506,
                // 576)=576, address at max(666, 777)=777, connect button max(98, 123)=123 wide.
                int idX=97,playerX=Math.max(idX+164,(int)(width*.416)),latencyX=Math.max(playerX+132,(int)(width*.641)),
                    addressX=Math.max(latencyX+90,width-123);
                image.setBounds(10,11,76,53); id.setBounds(idX,15,playerX-idX-7,47);
                playerBlock.setBounds(playerX,13,Math.max(48,latencyX-playerX-82),42); latency.setBounds(latencyX-79,22,71,26);
                address.setBounds(latencyX,9,addressX-latencyX-8,58);
                connect.setBounds(addressX,20,Math.max(98,width-addressX),34);}};
        content.setOpaque(false);for(JComponent component:List.of(image,id,playerBlock,latency,address,connect))content.add(component);row.add(content);clipHeight(row,75);return row;
    }
    /**
     * Turns 'online / max' into a 0-100 value for the load gauge: '37 / 120' gives
     * round(3700/120)=31.
     */
    private static int playerPopulation(String load){
        String[] parts=load.trim().split(" */ *",2); if(parts.length!=2)return 0;
        // The divisor is at least 1 and the result is clamped, so '120/0' gives 100. Anything that
        // isn't number/number, such as '1/2/3' or a blank part, gives 0.
        try{return Math.max(0,Math.min(100,(int)Math.round(100.0*Integer.parseInt(parts[0])/Math.max(1,Integer.parseInt(parts[1])))));}
        catch(NumberFormatException ignored){return 0;}}
    /**
     * News page: the first item is featured on the left and the rest scroll in an archive column
     * on the right. With no news, one message is shown.
     */
    private JPanel news(){JPanel shell=section(tr("Новини проєкту"),tr("Останні події та оновлення сервера"));
        if(project.news().isEmpty()){shell.add(title(tr("Новин поки немає"),14,MUTED));return shell;}
        JPanel grid=panel(new GridLayout(1,2,14,0)); grid.add(newsCard(project.news().get(0),true)); JPanel archive=column(10);
        for(GtaProject.News item:project.news().subList(1,project.news().size()))archive.add(newsCard(item,false)); grid.add(scroll(archive)); shell.add(grid); return shell;}
    /**
     * An item whose tag starts with the translated promo word is styled as an event, with a warm
     * card and a gold action.
     */
    private JPanel newsCard(GtaProject.News item,boolean featured){ boolean event=item.tag().startsWith(tr("ПРОМО"));
        JPanel card=event?warmCard(new BorderLayout(0,10),13):glass(new BorderLayout(0,10),13,false);
        if(featured){JPanel media=artwork(newsArt==null?city:newsArt,0,224); JPanel label=panel(new FlowLayout(FlowLayout.LEFT,10,9)); label.add(chip(item.tag(),new Color(13,113,174),TEXT)); media.add(label,BorderLayout.NORTH); card.add(media,BorderLayout.NORTH);}
        JPanel content=column(featured?7:5); if(featured&&!item.date().isBlank())content.add(title(tr("Дата публікації: ")+item.date(),11,MUTED));
        if(!featured){JPanel line=panel(new BorderLayout(8,0)); line.add(chip(item.tag(),event?new Color(85,62,36):PANEL,event?GOLD:new Color(119,203,249)),BorderLayout.WEST);
            if(!item.date().isBlank())line.add(title(item.date(),11,MUTED),BorderLayout.EAST); content.add(line);}
        content.add(wrap(item.title(),featured?18:15,TEXT,true,featured?2:1)); if(!item.description().isBlank())content.add(wrap(item.description(),13,MUTED,false,featured?3:1));
        JPanel body=panel(new BorderLayout()); body.add(content,BorderLayout.NORTH); card.add(body);
        // The action button appears for the featured item, in demo projects, or when the item has
        // a link. Without a link it opens a dialog with the full description.
        if(featured||project.demo()||!item.url().isBlank()){JButton action=button(featured?tr("Читати повністю →"):event?tr("Активувати"):tr("Детальніше"),featured||event?GOLD:PANEL,()->{if(item.url().isBlank())newsDetails(item);else open(item.url());});
        JPanel actionLine=panel(new FlowLayout(event?FlowLayout.RIGHT:FlowLayout.LEFT,0,0)); actionLine.add(action); card.add(actionLine,BorderLayout.SOUTH);} return card;}
    private void newsDetails(GtaProject.News item){JTextArea text=wrap(item.description(),14,TEXT,false,5);text.setColumns(34);text.setBackground(PANEL);text.setOpaque(true);text.setBorder(new EmptyBorder(10,12,10,12));
        JScrollPane pane=new JScrollPane(text);pane.setBorder(BorderFactory.createLineBorder(EDGE));
        JOptionPane.showMessageDialog(window,pane,item.title(),JOptionPane.PLAIN_MESSAGE);}
    /**
     * Returns a new list with project packs first, so imports added to localPacks show up on the
     * next call.
     */
    private List<GtaProject.Pack> availablePacks(){
        List<GtaProject.Pack> values=new ArrayList<>(project.packs()); values.addAll(localPacks); return values;
    }
    /**
     * Packs page: a search box and an import button above a scrolling list of pack tiles.
     */
    private JPanel packs(){
        JPanel shell=section(tr("Модпаки та файли клієнта"),tr("Керування збірками, текстурами та модифікаціями для GTA Multiplayer"));
        JPanel list=column(11); List<GtaProject.Pack> allPacks=availablePacks();
        JTextField search=field("");
        String searchLabel=tr("Пошук модпака за назвою або командою…");
        search.getAccessibleContext().setAccessibleName(searchLabel); search.putClientProperty("hint",searchLabel);
        // The empty label tells apart having no packs at all from a search with no match.
        JPanel controls=panel(new BorderLayout(10,0)); JLabel empty=title(tr(allPacks.isEmpty()?"Модпаків поки немає":"Модпаків не знайдено"),14,MUTED);
        controls.add(search,BorderLayout.CENTER); controls.add(button("＋ "+tr("Додати свою збірку"),BLUE,this::importPack),BorderLayout.EAST);
        LinkedHashMap<GtaProject.Pack,JPanel> tiles=new LinkedHashMap<>();
        // putIfAbsent keeps the first tile for packs that compare equal. Only the pack at position
        // 0 is featured.
        for(GtaProject.Pack item:allPacks)tiles.putIfAbsent(item,packTile(item,item==allPacks.get(0)));
        // Filtering reuses the tiles built once, matching the search against name, info, details
        // and type joined together.
        Runnable filter=()->{list.removeAll(); String needle=search.getText().strip().toLowerCase(Locale.ROOT);
            tiles.forEach((item,tile)->{if(String.join(" ",item.name(),item.info(),item.details(),item.type()).toLowerCase(Locale.ROOT).contains(needle))list.add(tile);});
            if(list.getComponentCount()==0)list.add(empty); list.revalidate(); list.repaint();};
        search.getDocument().addDocumentListener(new DocumentListener(){public void changedUpdate(DocumentEvent e){filter.run();}
            public void insertUpdate(DocumentEvent e){filter.run();}public void removeUpdate(DocumentEvent e){filter.run();}}); filter.run();
        JPanel content=panel(new BorderLayout(0,10)); content.add(controls,BorderLayout.NORTH);
        content.add(scroll(list),BorderLayout.CENTER); shell.add(content,BorderLayout.CENTER); return shell;
    }
    /**
     * Pack card. The installed state is read once when the card is built, but the primary button
     * checks again on click, so after an install it opens the folder instead of downloading again.
     */
    private JPanel packTile(GtaProject.Pack item,boolean featured){
        boolean installed=GtaPacks.installed(PACK_ROOT,item.sha256());
        JPanel tile=glass(new BorderLayout(15,0),15,featured); JPanel details=column(6);
        details.add(title(item.name(),17,TEXT));if(!item.info().isBlank())details.add(wrap(item.info(),13,MUTED,false,1));
        JPanel tags=inline(5);if(!item.version().isBlank())tags.add(chip(tr("Версія ")+item.version(),PANEL,MUTED));
        if(!item.type().isBlank())tags.add(chip(item.type(),featured?new Color(24,65,57):new Color(78,59,40),featured?GREEN:GOLD));
        details.add(tags);if(!item.details().isBlank())details.add(title(item.details(),12,MUTED));
        if(installed)details.add(iconChip(tr("Встановлено"),PANEL,GREEN,GtaIcon.Symbol.CHECK));
        else if(featured&&!item.source().isBlank())details.add(title(tr("Перевірка архіву під час встановлення · SHA-256"),11,MUTED));
        tile.add(details,BorderLayout.CENTER); JPanel buttons=column(7);
        JButton primary=iconButton(installed?tr("Відкрити папку"):featured?tr("Встановити"):tr("Завантажити"),installed?GtaIcon.Symbol.FOLDER:GtaIcon.Symbol.UPDATE,BLUE,()->{
            if(GtaPacks.installed(PACK_ROOT,item.sha256()))folder(PACK_ROOT.resolve(item.sha256()).resolve("files"));else packAction(item,false);});
        JButton verify=iconButton(tr("Перевірити файли"),GtaIcon.Symbol.SHIELD,PANEL,()->packAction(item,true));verify.setFont(new Font(Font.DIALOG,Font.PLAIN,12));
        for(JButton control:List.of(primary,verify)){control.setPreferredSize(new Dimension(178,34));stretch(control);buttons.add(control);}
        // Height is capped at the larger of its preferred height and 147 px, so the BoxLayout
        // column does not stretch tiles.
        JPanel wrapper=panel(new GridBagLayout());wrapper.add(buttons);tile.add(wrapper,BorderLayout.EAST);clipHeight(tile,Math.max(147,tile.getPreferredSize().height));return tile;
    }
    /**
     * Profile page: identity and account actions on the left, the player artwork in the middle,
     * character statistics and the season card on the right.
     */
    private JPanel profile(){
        JPanel shell=section(tr("Профіль та статистика"),tr("Кабінет гравця Play-Game"));JPanel gridPanel=panel(new GridBagLayout());JPanel leftMenu=column(10);
        JPanel card=glass(new BorderLayout(),15,true);JPanel identity=column(10);identity.add(iconChip(accountName(project.demo()?"Steve_UA":tr("Гість")),PANEL,TEXT,GtaIcon.Symbol.PROFILE));
        identity.add(title(gameSession!=null?tr("Акаунт підтверджено проєктом"):account!=null?tr("Підтверджено · Play-Game"):project.demo()?tr("Демопрофіль"):tr("Обліковий запис"),12,MUTED));
        if(project.demo()){identity.add(milestone(tr("Рівень 38"),tr("Ветеран"),62,GOLD));identity.add(title(tr("Ігровий час · 142 год"),13,MUTED));identity.add(title(tr("Баланс · 4 500 UA-Coins"),13,GOLD));}
        // Forum sign-in controls appear only when the account mode isn't project. The same button
        // signs in or out depending on whether account is set.
        if(!projectAccount()){identity.add(button(account==null?tr("Увійти на Play-Game"):tr("Вийти з Play-Game"),PANEL,this::forumLogin));
            if(account!=null)identity.add(button(tr("Змінити нік"),PANEL,this::editNickname));}
        // With a project API but no session, the connect button appears in project mode or once a
        // forum account exists, and registration appears only in project mode. With a session,
        // linking and project logout replace them.
        if(accountApi!=null){if(gameSession==null){if(projectAccount()||account!=null)identity.add(button(projectAccount()?
            tr("Увійти на сайті проєкту"):tr("Під’єднати ігровий акаунт"),PANEL,()->projectLogin(false)));
            if(projectAccount())identity.add(button(tr("Зареєструватися на сайті проєкту"),PANEL,()->projectLogin(true)));}
            else{identity.add(button(tr("Прив’язати персонажа"),PANEL,this::linkCharacter));
            identity.add(button(tr("Вийти з акаунта проєкту"),PANEL,this::projectLogout));}}
        card.add(identity,BorderLayout.NORTH);leftMenu.add(card);
        if(project.demo()){JPanel achievements=glass(new BorderLayout(0,9),14,false);achievements.add(title(tr("Досягнення · 24 / 56"),14,TEXT),BorderLayout.NORTH);JPanel awards=inline(5);for(String award:List.of("✦","★","◇","◆","✪"))awards.add(chip(award,new Color(77,56,34),GOLD));achievements.add(awards);leftMenu.add(achievements);}
        JPanel center=panel(new BorderLayout());center.add(backdrop(player,.05f,true));
        if(project.demo()){center.add(profileSlots(List.of("☷","◇","▤")),BorderLayout.WEST);center.add(profileSlots(List.of("◆","▧","▣")),BorderLayout.EAST);}
        JPanel rightMenu=column(11);JPanel characterCard=glass(new BorderLayout(),15,true);JPanel stats=column(11);stats.add(title(tr("Статистика персонажа"),17,TEXT));
        // Statistics come from demo data, otherwise from the fetched profile's characters,
        // otherwise from a hint that depends on whether a session exists. Any profile error is
        // added in gold.
        if(project.demo()){stats.add(statistic(tr("Робота"),tr("Поліція · Офіцер II")));stats.add(statistic(tr("Транспорт"),tr("4 автомобілі")));stats.add(statistic(tr("Нерухомість"),tr("Квартира Eclipse Towers")));stats.add(statistic(tr("Фракція"),"UA Forces"));}
        else if(gameProfile!=null){for(GtaAccountApi.Character item:gameProfile.characters()){stats.add(title(item.name(),15,TEXT));for(GtaAccountApi.Stat statistic:item.stats())stats.add(statistic(statistic.label(),statistic.value()));}
            if(gameProfile.characters().isEmpty())stats.add(wrap(tr("Прив’яжи персонажа за кодом із гри."),13,MUTED,false));}
        else if(accountApi!=null)stats.add(wrap(gameSession==null?tr("Увійди в акаунт проєкту."):tr("Завантажуємо дані персонажа."),13,MUTED,false));
        else stats.add(wrap(tr("Ігрова статистика з’явиться після підключення даних сервера."),13,MUTED,false)); if(!profileMessage.isEmpty())stats.add(wrap(profileMessage,13,GOLD,false));
        // The stats card scrolls only when real account data can appear in it.
        characterCard.add(accountApi==null?stats:scroll(stats),BorderLayout.CENTER);rightMenu.add(characterCard);
        JPanel season=warmCard(new BorderLayout(0,8),14);season.add(title(tr("Сезонна перепустка"),15,GOLD),BorderLayout.NORTH);
        if(project.demo())season.add(milestone(tr("42 рівень"),tr("Прогрес сезону"),70,GOLD));
        season.add(button(tr("Відкрити магазин"),PANEL,()->navigate(Page.STORE)),BorderLayout.SOUTH);rightMenu.add(season);
        // Three columns weighted .25/.5/.25, all filling vertically, with a 10 px gap after the
        // first two.
        GridBagConstraints cell=new GridBagConstraints();cell.weighty=1;cell.fill=GridBagConstraints.BOTH;
        cell.weightx=.25;cell.insets=new Insets(0,0,0,10);gridPanel.add(leftMenu,cell);
        cell.gridx=1;cell.weightx=.5;gridPanel.add(center,cell);cell.gridx=2;cell.weightx=.25;cell.insets=new Insets(0,0,0,0);gridPanel.add(rightMenu,cell);
        shell.add(gridPanel);return shell;
    }
    private static JPanel statistic(String label,String value){JPanel line=column(3);line.add(title(label,11,MUTED));line.add(title(value,14,TEXT));return line;}
    /**
     * A label row over a gauge filled to value percent in the given color.
     */
    private static JPanel milestone(String first,String second,int value,Color color){JPanel block=column(6);JPanel line=panel(new BorderLayout(6,0));line.add(title(first,13,color));line.add(title(second,11,MUTED),BorderLayout.EAST);block.add(line);JProgressBar bar=gauge();bar.setForeground(color);bar.setValue(value);block.add(bar);return block;}
    /**
     * Decorative icon chips, stacked in a column and centered vertically.
     */
    private static JPanel profileSlots(List<String> icons){JPanel column=column(9);for(String icon:icons)column.add(chip(icon,PANEL,new Color(132,203,241)));JPanel holder=panel(new GridBagLayout());holder.add(column);return holder;}
    /**
     * Store page: the project session's purchases (once loaded) above a product grid with three
     * cards per row.
     */
    private JPanel store(){JPanel shell=section(tr("Магазин та послуги"),tr("Сезонна перепустка, авто й оформлення профілю"));JPanel panel=panel(new BorderLayout(0,12));JPanel topBar=panel(new FlowLayout(FlowLayout.RIGHT,7,0));
        if(project.demo())topBar.add(chip(tr("ДЕМО · Баланс 4 500 UA-Coins"),PANEL,GOLD));topBar.add(button(tr("Кабінет гравця"),PANEL,()->navigate(Page.PROFILE)));topBar.add(button(tr("Магазин форуму"),PANEL,()->open(project.forum())));panel.add(topBar,BorderLayout.NORTH);
        JPanel catalog=column(10);
        if(accountApi!=null&&gameSession!=null){
            if(!profileMessage.isEmpty())catalog.add(wrap(profileMessage,13,GOLD,false));
            if(gameProfile!=null&&!gameProfile.purchases().isEmpty()){JPanel purchases=glass(new BorderLayout(),12,false);
                JPanel list=column(6);list.add(title(tr("Мої покупки"),15,TEXT));for(GtaAccountApi.Purchase item:gameProfile.purchases())
                    list.add(statistic(item.title()+" · "+item.character(),purchaseStatus(item.status())));
                purchases.add(list);catalog.add(purchases);}
        }
        // Short rows are filled to three cells with empty panels, so the last row keeps the same
        // column widths. Seven products give rows 0-2, 3-5, and 6 plus two blanks.
        for(int start=0;start<products.size();start+=3){
        JPanel row=panel(new GridLayout(1,3,13,0));for(int offset=0;offset<3;offset++){int index=start+offset;row.add(index<products.size()?productCard(products.get(index)):panel(new BorderLayout()));}catalog.add(row);}
        if(products.isEmpty())catalog.add(title(tr("У магазині поки немає товарів"),14,MUTED));
        panel.add(scroll(catalog));shell.add(panel);return shell;
    }
    private JPanel productCard(GtaProject.Product product){JPanel card=glass(new BorderLayout(0,9),10,product.icon().equals("✪"));
        // Artwork is chosen by the product's icon glyph and cached per glyph.
        // HashMap.computeIfAbsent stores nothing for a null result, so unknown glyphs run the
        // switch again each time.
        BufferedImage art=storeArt.computeIfAbsent(product.icon(),icon->switch(icon){case "✪"->image("gta-pass.jpg");case "◆"->image("gta-case.jpg");case "▰"->car;case "♛"->image("gta-vip.jpg");case "▣"->image("gta-plate.jpg");default->null;});
        // The car picture fills the area and is cropped; the other images are fitted whole.
        if(art!=null){JPanel media=backdrop(art,.03f,!product.icon().equals("▰"));media.setPreferredSize(new Dimension(0,111));media.setBorder(BorderFactory.createLineBorder(EDGE));card.add(media,BorderLayout.NORTH);}
        JPanel content=column(5);content.add(title(product.name(),14,TEXT));if(!product.price().isBlank())content.add(title(product.price(),12,GOLD));
        // Buying needs a product SKU and a project API. Otherwise a view button opens the product
        // link, or shows a note in demo projects.
        if(!product.sku().isBlank()&&accountApi!=null)content.add(button(tr("Купити"),BLUE,()->buy(product)));
        else if(!product.url().isBlank()||project.demo())content.add(button(tr("Переглянути"),PANEL,()->{if(product.url().isBlank())note(product.name()+"\n"+product.price()+tr("\nДемонстраційна позиція."));else open(product.url());}));
        card.add(content);return card;}
    /**
     * open.mp and sa-mp form one client family here, ignoring case.
     */
    private static boolean openMp(String client){return "open.mp".equalsIgnoreCase(client)||"sa-mp".equalsIgnoreCase(client);}
    /**
     * Help page: steps tailored to the selected server's client and to whether the system is a
     * Mac, ending with connect actions and external client links.
     */
    private JPanel help(){JPanel shell=section(tr("Як підключитися"),project.demo()?tr("У демо можна перевірити завантаження модпаків. Підключення доступне у випуску з ігровим сервером."):tr("Підготуй гру та приєднайся до сервера проєкту."));JPanel steps=column(10);String client=server==null?"":server.client();boolean open=openMp(client),mta="mta".equalsIgnoreCase(client),fivem="fivem".equalsIgnoreCase(client);boolean mac=SystemOpen.isMac();
        // When a saved game folder still exists and the server uses the open.mp family, the button
        // becomes a change action with the path as its tooltip.
        JButton folder=iconButton(tr("Папка гри"),GtaIcon.Symbol.FOLDER,BLUE,this::pickGame);String savedGame=prefs.get("game","");if(open&&!savedGame.isBlank()&&Files.isDirectory(Path.of(savedGame))){folder.setText(tr("Змінити папку GTA"));folder.setToolTipText(savedGame);}
        // The game step offers a folder picker only for open.mp-family clients on systems other
        // than Mac. A Mac with open.mp or FiveM gets a note about Windows clients instead.
        steps.add(helpStep("1",tr("Гра"),mac&&(open||fivem)?tr("Налаштуй гру в сумісному клієнті Windows."):open?tr("Вкажи папку встановленої GTA: San Andreas для open.mp або SA-MP."):mta?tr("Вкажи папку GTA: San Andreas у клієнті MTA під час його налаштування."):fivem?tr("Підготуй встановлену GTA V і налаштуй її шлях у FiveM."):tr("Версія GTA залежить від клієнта вибраного сервера."),open&&!mac?new JButton[]{folder}:new JButton[]{}));
        JButton mpSite=button("open.mp",PANEL,()->open("https://open.mp/downloads/launcher"));JButton mtaSite=button("MTA",PANEL,()->open("https://multitheftauto.com/"));JButton fivemSite=button("FiveM",PANEL,()->open("https://fivem.net/"));JButton openMpLauncher=iconButton(tr("Вибрати open.mp"),GtaIcon.Symbol.FOLDER,BLUE,this::pickOpenMp);String selectedClient=prefs.get("omp","");if(open&&!selectedClient.isBlank()&&Files.isRegularFile(Path.of(selectedClient))){openMpLauncher.setText(tr("Змінити клієнт"));openMpLauncher.setToolTipText(selectedClient);}
        // Client links narrow to the selected client, and an unknown client gets all three. On
        // systems other than Mac, open.mp also gets a picker for the launcher executable.
        steps.add(helpStep("2",tr("Мережевий клієнт"),mac&&(open||fivem)?tr("Для цього сервера потрібен клієнт Windows. Адресу можна скопіювати нижче."):open?tr("Встанови open.mp і вкажи файл omp-launcher.exe."):mta?tr(mac?"Якщо MTA вже налаштований на цьому Mac, натисни «Грати» або встав адресу в MTA.":"Встанови MTA з офіційного сайту."):fivem?tr("Встанови FiveM з офіційного сайту."):tr("Вибери клієнт, який використовує твій сервер."),open?mac?new JButton[]{mpSite}:new JButton[]{mpSite,openMpLauncher}:mta?new JButton[]{mtaSite}:fivem?new JButton[]{fivemSite}:new JButton[]{mpSite,mtaSite,fivemSite}));
        steps.add(helpStep("3",tr("Модпаки"),tr("Завантаж потрібний ZIP у вкладці «Модпаки». Для ресурсів MTA дотримуйся інструкції в архіві."),iconButton(tr("Відкрити модпаки"),GtaIcon.Symbol.UPDATE,BLUE,()->navigate(Page.PACKS))));
        // Play and copy are disabled when there is no server and in demo projects.
        JButton servers=iconButton(tr("Сервери"),GtaIcon.Symbol.SERVER,PANEL,()->navigate(Page.SERVERS));JButton play=button("▶ "+tr("Грати"),project.demo()?PANEL:GOLD,this::connect);play.setEnabled(server!=null&&!project.demo());JButton copy=iconButton(tr("Копіювати IP"),GtaIcon.Symbol.COPY,PANEL,()->copy(server));copy.setEnabled(server!=null&&!project.demo());List<JButton> actions=new ArrayList<>(List.of(servers));
        // The nickname button is added only where connect actually starts omp-launcher: open.mp
        // family, not Mac, not demo.
        if(open&&!mac&&!project.demo())actions.add(button(tr("Ігровий нік"),PANEL,()->askGameNickname(server)));
        actions.add(copy);actions.add(play);
        steps.add(helpStep("▶",tr("Підключення"),server==null?tr("У проєкті ще немає серверів."):server.name()+"  ·  "+client,actions.toArray(new JButton[0])));
        JPanel links=inline(7);links.add(button("open.mp / SA-MP",PANEL,()->open("https://open.mp/downloads/launcher")));links.add(button("MTA",PANEL,()->open("https://multitheftauto.com/")));links.add(button("FiveM",PANEL,()->open("https://fivem.net/")));
        links.add(button("GTA VI",PANEL,()->note(tr("Підключення GTA VI ще недоступне в лаунчері."))));
        steps.add(links);shell.add(scroll(steps),BorderLayout.CENTER);return shell;}
    /**
     * Step row: a numbered badge, a heading with two-line text, and its buttons grouped on the
     * right.
     */
    private static JPanel helpStep(String number,String heading,String text,JButton... actions){JPanel row=glass(new BorderLayout(13,0),10,true);JLabel badge=title(number,18,new Color(137,220,255));badge.setHorizontalAlignment(SwingConstants.CENTER);badge.setOpaque(true);badge.setBackground(new Color(29,69,95));badge.setPreferredSize(new Dimension(39,39));JPanel badgeHost=panel(new GridBagLayout());badgeHost.add(badge);row.add(badgeHost,BorderLayout.WEST);JPanel texts=column(4);texts.add(title(heading,17,TEXT));texts.add(wrap(text,13,MUTED,false,2));row.add(texts,BorderLayout.CENTER);JPanel buttons=panel(new GridBagLayout());JPanel buttonRow=inline(7);for(JButton button:actions)buttonRow.add(button);buttons.add(buttonRow);row.add(buttons,BorderLayout.EAST);return row;}
    /**
     * Footer with server and pack selectors, the file action, the status and progress line, and
     * the main play button. Building it reassigns status, progress and fileAction for
     * updateProgress.
     */
    private JPanel footer(){JPanel shell=panel(new BorderLayout());shell.setBorder(new EmptyBorder(0,16,3,16));
        boolean overview=page==Page.OVERVIEW;
        JPanel footer=overview?graphite(new BorderLayout(12,0),7,Trim.LINE)
            :glass(new BorderLayout(12,0),11,true); JPanel fields=panel(new FlowLayout(FlowLayout.LEFT,9,0));
        JComboBox<GtaProject.Server> servers=new JComboBox<>(project.servers().toArray(GtaProject.Server[]::new));
        // The selection is set before the listener is attached, so building the footer does not
        // trigger navigate again.
        selectStyle(servers,overview?176:208,value->value.address()+" · "+value.client(),overview?GRAPHITE:PANEL,overview?27:31);servers.setSelectedItem(server);
        JComboBox<GtaProject.Pack> modpacks=new JComboBox<>(availablePacks().toArray(GtaProject.Pack[]::new));
        // The closed box shows 'version · name', with the name cut before the first ' • ' or ' ·
        // '. Version 1.2 and name 'Base • HD' show '1.2 · Base'; a pack without a version shows
        // only its name.
        selectStyle(modpacks,overview?183:220,value->value.version().isBlank()?value.name():value.version()+" · "+value.name().split(" [•·] ",2)[0],overview?GRAPHITE:PANEL,overview?27:31);modpacks.setSelectedItem(pack);
        // Changing the server rebuilds the current page so every view shows the new choice.
        servers.addActionListener(event->{server=(GtaProject.Server)servers.getSelectedItem();navigate(page);});
        // Changing the pack clears the status message. During a download only the status line is
        // refreshed, and the page is not rebuilt.
        modpacks.addActionListener(event->{pack=(GtaProject.Pack)modpacks.getSelectedItem();progressText=null;if(download!=null)updateProgress();else navigate(page);});
        fields.add(labeled(tr("Сервер"),servers));
        fields.add(labeled(tr("Збірка та версія"),modpacks));
        // While a worker runs, this button cancels it. Otherwise it installs the current pack, or
        // verifies it if it is a local import.
        fileAction=iconButton(tr("Оновити файли"),GtaIcon.Symbol.UPDATE,BLUE,()->{if(download!=null)download.cancel(true);else packAction(pack,pack!=null&&localPacks.contains(pack));});
        JPanel actionCell=panel(new BorderLayout());actionCell.setBorder(new EmptyBorder(overview?15:18,0,0,0));actionCell.add(fileAction);fields.add(actionCell);footer.add(fields,BorderLayout.WEST);
        JPanel progressCell=panel(new GridBagLayout()); JPanel progressLine=column(6); progressLine.setPreferredSize(new Dimension(215,44));progressLine.setMinimumSize(new Dimension(105,40));
        status=title("",12,MUTED);status.setMaximumSize(new Dimension(215,20));progressLine.add(status);
        progress=gauge(); if(overview){progress.setForeground(TEAL);progress.setBackground(new Color(56,64,66));} progress.setPreferredSize(new Dimension(215,6));progressLine.add(progress);
        // The play button uses HTML for its two lines, so it gets a separate plain accessible
        // name.
        GridBagConstraints progressPlacement=new GridBagConstraints();progressPlacement.weightx=1;progressPlacement.anchor=GridBagConstraints.EAST;progressPlacement.insets=new Insets(0,0,0,14);progressCell.add(progressLine,progressPlacement); JButton connect=button("<html><center>▶ "+tr("Грати")+"<br><small>"+tr("Підключитися")+"</small></center></html>",GOLD,this::connect); connect.getAccessibleContext().setAccessibleName(tr("Грати · Підключитися")); connect.setFont(connect.getFont().deriveFont(Font.BOLD,16f)); connect.setPreferredSize(new Dimension(overview?180:218,overview?45:51));
        if(overview){connect.putClientProperty("gta.overview-edge",true);connect.setBorder(new EmptyBorder(4,9,4,9));}
        connect.setMinimumSize(new Dimension(155,47)); GridBagConstraints connectPlacement=new GridBagConstraints();connectPlacement.gridx=1;progressCell.add(connect,connectPlacement);
        footer.add(progressCell,BorderLayout.CENTER);updateProgress();shell.add(footer);return shell;
    }
    /**
     * Refreshes the footer from pack, download, percent and progressText. It does nothing before
     * the first footer exists.
     */
    private void updateProgress(){
        if(progress==null)return;boolean installed=pack!=null&&GtaPacks.installed(PACK_ROOT,pack.sha256());
        // Status text priority: the explicit message, then installed, then not installed.
        status.setText(progressText!=null?progressText:installed?tr("Пакет встановлено · 100%"):tr("Збірку ще не встановлено"));
        status.setToolTipText(status.getText());
        progress.setIndeterminate(download!=null&&percent<0);
        // When idle with no message, the bar shows 100 if installed and 0 otherwise. In all other
        // cases it follows percent, with -1 drawn as 0.
        progress.setValue(download==null&&progressText==null?(installed?100:0):Math.max(percent,0));
        // The label says verify for local packs and update otherwise, and switches to cancel while
        // a worker runs.
        String actionText=pack!=null&&localPacks.contains(pack)?tr("Перевірити файли"):tr("Оновити файли");
        fileAction.setText(download!=null?tr("Скасувати"):actionText);
    }
    /**
     * Imports a user-chosen ZIP as a local pack in the background, reporting progress the same way
     * downloads do.
     */
    private void importPack(){
        if(download!=null)return; JFileChooser picker=new JFileChooser(); picker.setDialogTitle(tr("Додати свою збірку"));
        picker.setFileFilter(new FileNameExtensionFilter("ZIP (*.zip)","zip")); picker.setAcceptAllFileFilterUsed(false);
        if(picker.showOpenDialog(window)!=JFileChooser.APPROVE_OPTION)return;
        // percent -1 keeps the bar indeterminate until the first progress value arrives.
        Path archive=picker.getSelectedFile().toPath(); percent=-1; progressText=tr("Імпортуємо ZIP…");
        download=new SwingWorker<GtaProject.Pack,Integer>(){protected GtaProject.Pack doInBackground()throws Exception{
                return GtaPacks.importZip(archive,PACK_ROOT,value->publish(value));}
            // Only the newest value in each batch counts, and values that arrive after
            // cancellation are ignored. From 94% on, the status says files are being unpacked.
            protected void process(List<Integer> values){if(isCancelled())return;percent=values.get(values.size()-1);
                if(percent>=94)progressText=tr("Розпаковуємо файли…");updateProgress();}
            // Importing a pack with the same sha256 again replaces the earlier local entry instead
            // of adding a duplicate, and the imported pack becomes selected. On failure, an
            // IOException's message goes through tr into a dialog; any other cause shows the
            // generic message.
            protected void done(){try{GtaProject.Pack imported=get();localPacks.removeIf(item->item.sha256().equals(imported.sha256()));
                localPacks.add(imported);pack=imported;percent=100;progressText=tr("Збірку імпортовано");}
                catch(CancellationException ignored){percent=0;progressText=tr("Встановлення скасовано");}
                catch(Exception e){percent=0;progressText=tr("Не вдалося імпортувати ZIP");Throwable cause=e.getCause();note(cause instanceof IOException?tr(cause.getMessage()):progressText);}
                finally{download=null;navigate(page);}}};download.execute();updateProgress();}
    /**
     * Installs or verifies one pack in the background, sharing the single download slot with
     * importPack.
     */
    private void packAction(GtaProject.Pack selected,boolean verifyOnly){
        if(selected==null||download!=null)return;
        // A pack without a source can still be verified if it is already installed; otherwise the
        // user is told it has no ZIP source.
        if(selected.source().isBlank()&&!GtaPacks.installed(PACK_ROOT,selected.sha256())){
            note(tr("Для цієї збірки ще не налаштовано джерело ZIP."));return;}
        pack=selected; percent=-1; progressText=verifyOnly?tr("Перевіряємо SHA-256…"):tr("Завантажуємо збірку…");
        download=new SwingWorker<Void,Integer>(){protected Void doInBackground()throws Exception{
                // Downloads and installs only when asked to install and a source exists; every
                // other case verifies the installed files against sha256.
                if(!verifyOnly&&!selected.source().isBlank())
                    GtaPacks.install(selected.source(),selected.sha256(),PACK_ROOT,value->publish(value));
                else GtaPacks.verify(PACK_ROOT,selected.sha256()); return null;}
            // Status shows unpacking from 94%, the percentage from 0 to 93, and the generic
            // loading text for negative values. For 57 it reads the loading prefix followed by
            // 57%.
            protected void process(List<Integer> values){if(isCancelled())return;percent=values.get(values.size()-1);
                progressText=percent>=94?tr("Розпаковуємо файли…"):percent>=0?tr("Завантаження… ")+percent+"%":tr("Завантажуємо збірку…");updateProgress();}
            // On failure an IOException's message becomes the status text through tr; one without a
            // message, such as an unreachable host, or any other cause gives the generic text.
            // finally clears download before navigate, so the rebuilt footer shows the normal
            // button and new work can start.
            protected void done(){try{get();percent=100;progressText=verifyOnly?tr("SHA-256 підтверджено"):tr("Збірку встановлено");}
                catch(CancellationException ignored){percent=0;progressText=tr("Встановлення скасовано");}
                catch(Exception e){percent=0;Throwable cause=e.getCause();progressText=cause instanceof IOException&&cause.getMessage()!=null?tr(cause.getMessage()):tr("Не вдалося підготувати збірку");}
                finally{download=null;navigate(page);}}};download.execute();updateProgress();}
    private boolean projectAccount(){return "project".equals(project.accountMode());}
    /**
     * Loads the store catalog from catalogUrl, passing along the account API setting. It does
     * nothing without a URL or while a load is running.
     */
    private void refreshCatalog(){
        if(project.catalogUrl().isBlank()||catalogBusy)return;
        catalogAttempted=true;catalogBusy=true;
        new SwingWorker<List<GtaProject.Product>,Void>(){
            protected List<GtaProject.Product> doInBackground()throws Exception{
                return GtaAccountApi.catalog(project.catalogUrl(),project.accountApi());}
            protected void done(){catalogBusy=false;try{List<GtaProject.Product> loaded=get();
                // The store is rebuilt only when the list actually changed, so the 10-second poll
                // leaves an unchanged page alone. Failures keep the previous products without any
                // message.
                if(!loaded.equals(products)){products=loaded;if(page==Page.STORE)navigate(Page.STORE);}}
                catch(Exception ignored){}}}.execute();}
    private String accountName(String fallback){
        // Name priority: forum account, then project session, then the fallback.
        return account!=null?account.name():gameSession==null?fallback:gameSession.name();}
    /**
     * Starts sign-in on the project site. It shows the request's code for the user to compare,
     * opens the browser page from accountApi.connect, and then waits for confirmation in the
     * background.
     */
    private void projectLogin(boolean registration){
        if(accountBusy||gameSession!=null)return;
        try{ForumIdentity.Request request=ForumIdentity.request();
            if(JOptionPane.showConfirmDialog(window,tr("Звір код ")+request.displayCode()
                    +tr(" на сайті проєкту."),project.title(),JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION)return;
            // accountBusy is set only after the browser has opened. Any failure up to this point
            // ends in the catch below.
            SystemOpen.browse(accountApi.connect(request,registration)); accountBusy=true;
            // On success the session is stored, the profile page is shown and a profile fetch
            // starts.
            projectTask(()->accountApi.await(request),value->{gameSession=value;navigate(Page.PROFILE);refreshGameProfile();},
                tr("Не вдалося підтвердити акаунт на сайті проєкту."));
        }catch(Exception e){note(tr("Не вдалося відкрити вхід на сайті проєкту."));}}
    /**
     * Clears only local session state; this method sends nothing to the project site.
     */
    private void projectLogout(){gameSession=null;gameProfile=null;profileMessage="";navigate(Page.PROFILE);}
    private void refreshGameProfile(){
        // The session is captured so that the response can be matched to the session that asked
        // for it.
        if(gameSession==null||profileBusy)return; var session=gameSession; profileBusy=true;
        new SwingWorker<GtaAccountApi.Profile,Void>(){protected GtaAccountApi.Profile doInBackground()throws Exception{
            return accountApi.profile(session);}
            // A result for a session that has since ended or been replaced is discarded.
            protected void done(){profileBusy=false;if(gameSession!=session)return;boolean changed;
                // Rebuilds when the profile changed, or when an earlier error message is being
                // cleared.
                try{var loaded=get();changed=!loaded.equals(gameProfile)||!profileMessage.isEmpty();
                    gameProfile=loaded;profileMessage="";}
                catch(Exception e){changed=profileMessage.isEmpty();gameProfile=null;
                    profileMessage=tr("Дані проєкту недоступні. Якщо сесія завершилася, увійди знову.");}
                if(changed&&(page==Page.PROFILE||page==Page.STORE))navigate(page);}}.execute();}
    private void linkCharacter(){
        if(accountBusy||gameSession==null)return;
        String entered=JOptionPane.showInputDialog(window,tr("Введи одноразовий код, який показав GTA-сервер."));
        if(entered==null)return;String code=entered.strip();
        // Codes are 4 to 64 letters, digits or hyphens after trimming; anything else is rejected
        // before any request.
        if(!code.matches("[A-Za-z0-9-]{4,64}")){note(tr("Перевір код прив’язки персонажа."));return;}
        var session=gameSession;accountBusy=true;
        // After linking, the profile is refreshed only if the same session is still active.
        projectTask(()->{accountApi.link(session,code);return session;},value->{if(gameSession==value)refreshGameProfile();},
            tr("Не вдалося прив’язати персонажа. Перевір код або отримай новий у грі."));}
    private void buy(GtaProject.Product product){
        if(accountBusy)return;
        // A purchase needs at least one linked character; otherwise the user is sent to the
        // profile page.
        if(gameProfile==null||gameProfile.characters().isEmpty()){
            navigate(Page.PROFILE);note(tr("Для покупки увійди й прив’яжи персонажа."));return;}
        var characters=gameProfile.characters();JComboBox<GtaAccountApi.Character> selector=new JComboBox<>(characters.toArray(GtaAccountApi.Character[]::new));
        selector.setRenderer((list,item,index,selected,focus)->{JLabel text=title(item==null?"":item.name(),13,selected?Color.WHITE:Color.BLACK);
            if(selected){text.setOpaque(true);text.setBackground(new Color(31,98,155));}return text;});
        // The session can end while the dialog is open, so it is checked again after confirmation.
        if(JOptionPane.showConfirmDialog(window,selector,tr("Персонаж для покупки"),JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION
            ||gameSession==null)return;
        var character=characters.get(selector.getSelectedIndex());var session=gameSession;accountBusy=true;
        // checkout returns a payment address, which is opened through open (https only). The
        // profile is refreshed afterwards if the session is unchanged.
        projectTask(()->accountApi.checkout(session,product.sku(),character.id()),url->{
            if(gameSession==session){open(url.toString());refreshGameProfile();}
        },tr("Не вдалося відкрити оплату. Перевір магазин проєкту."));}
    /**
     * Runs operation off the event thread and passes its result to success on the event thread.
     * accountBusy is cleared first, and any failure, including one thrown by success, shows error.
     */
    private <T> void projectTask(Callable<T> operation,Consumer<T> success,String error){
        new SwingWorker<T,Void>(){protected T doInBackground()throws Exception{return operation.call();}protected void done(){
            accountBusy=false;try{success.accept(get());}catch(Exception e){note(error);}}}.execute();}
    /**
     * Maps purchase status codes to labels; any unknown code reads as updating.
     */
    private static String purchaseStatus(String value){return switch(value){
        case "pending"->tr("Очікує оплати");case "paid"->tr("Оплачено · очікує видачі");
        case "delivered"->tr("Отримано");case "cancelled"->tr("Скасовано");case "refunded"->tr("Повернено");
        default->tr("Оновлюється");};}
    /**
     * Asks for a new forum nickname and applies it in the background. The result is ignored if the
     * account changed in the meantime.
     */
    private void editNickname(){ForumIdentity session=account;if(session==null||accountBusy)return;
        String nickname=session.promptNickname(window,language);if(nickname==null)return;accountBusy=true;
        new SwingWorker<ForumIdentity,Void>(){protected ForumIdentity doInBackground() throws Exception{
                return session.change("nickname",nickname);}protected void done(){accountBusy=false;if(account!=session)return;
            try{account=get();navigate(Page.PROFILE);}
            catch(Exception e){note(ForumIdentity.changeError(e,language));}}}.execute();}
    private void forumLogin(){
        // When already signed in, the same action signs out and also clears the project session.
        if(account!=null){account.signOut(); account=null; projectLogout(); return;}
        try{ForumIdentity.Request request=ForumIdentity.request();
            if(JOptionPane.showConfirmDialog(window,tr("Звір код ")+request.displayCode()+
                tr(" на сторінці форуму."),tr("Вхід Play-Game"),
                JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION)return;
            // The confirmation page is opened through open, which accepts only https addresses.
            open(request.browserUrl().toString());
            // Waits in the background for the forum to confirm the request, then shows the profile
            // with the new account.
            new SwingWorker<ForumIdentity,Void>(){protected ForumIdentity doInBackground()throws Exception{
                    return request.await();}
                protected void done(){try{account=get();navigate(Page.PROFILE);}
                    catch(Exception e){note(tr("Не вдалося підтвердити вхід на форумі."));}}
            }.execute();
        }catch(Exception e){note(tr("Не вдалося розпочати вхід."));}}
    /**
     * Play action: needs a selected server and refuses in demo projects.
     */
    private void connect(){if(server==null){note(tr("Спочатку вибери сервер."));return;}
        if(project.demo()){note(tr("У демоверсії використано приклади серверів. Додай адресу свого сервера у файл проєкту."));return;}
        connect(server);}
    private void connect(GtaProject.Server chosen){
        if(!chosen.address().matches("[a-zA-Z0-9.-]+:[0-9]{1,5}")){note(tr("Укажи адресу сервера у форматі host:port."));return;}
        int split=chosen.address().lastIndexOf(':'); int port=Integer.parseInt(chosen.address().substring(split+1));
        if(port<1||port>65535){note(tr("Порт сервера поза діапазоном."));return;}
        // On a Mac, open.mp-family and FiveM servers are not launched; the address is copied
        // instead.
        if(SystemOpen.isMac()&&(openMp(chosen.client())||"fivem".equalsIgnoreCase(chosen.client()))){
            copy(chosen);note(tr("Адресу скопійовано. Відкрий її в сумісному клієнті Windows."));return;}
        try{
            // Client names are matched ignoring case; an unknown client just gets the address
            // copied.
            switch(chosen.client().toLowerCase(Locale.ROOT)){
                case "open.mp","sa-mp"->{
                    String game=prefs.get("game","");
                    // A missing or deleted game folder prompts once, and cancelling the picker
                    // stops the connect.
                    if(game.isBlank()||!Files.isDirectory(Path.of(game))){pickGame();game=prefs.get("game","");if(game.isBlank()||!Files.isDirectory(Path.of(game)))return;}
                    String launcher=prefs.get("omp","");
                    // The same applies to the launcher executable: pickOpenMp returns null on
                    // cancel or on an invalid file.
                    if(launcher.isBlank()||!Files.isRegularFile(Path.of(launcher))){launcher=pickOpenMp();if(launcher==null)return;}
                    String name=prefs.get(gameNicknameKey(chosen),"");
                    // A stored nickname is reused while it is still valid; otherwise the user is
                    // asked, and cancel or invalid input stops the connect.
                    if(!validGameNickname(name)&&(name=askGameNickname(chosen))==null)return;
                    // omp-launcher gets host, port, nickname and game folder as separate
                    // arguments; ProcessBuilder passes them without any shell parsing.
                    new ProcessBuilder(launcher,"-h",chosen.address().substring(0,split),"-p",Integer.toString(port),"-n",name,"-g",game).start();
                }
                // MTA and FiveM are opened through URI schemes built from the address.
                case "mta"->SystemOpen.browse(URI.create("mtasa://"+chosen.address()));
                case "fivem"->SystemOpen.browse(URI.create("fivem://connect/"+chosen.address()));
                default->{copy(chosen);note(tr("Адресу скопійовано. Встав її у клієнті ")+chosen.client()+".");}
            }
        }catch(Exception e){if(SystemOpen.isMac()&&"mta".equalsIgnoreCase(chosen.client())){
            // On a Mac, a failed MTA launch falls back to copying the address.
            copy(chosen);note(tr("Не вдалося відкрити MTA. Адресу скопійовано для ручного підключення."));
        }else note(tr("Не вдалося відкрити клієнт. Перевір його встановлення або скопіюй IP."));}
    }
    private static String gameNicknameKey(GtaProject.Server chosen){
        // The key is a name-based UUID of the lowercased address, so servers with the same address
        // share a nickname whatever their case or client. The key is always 46 characters, within
        // the 80-character limit for Preferences keys.
        return "game-nick-"+UUID.nameUUIDFromBytes(chosen.address().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    }
    /**
     * 3 to 24 characters from letters, digits and _ [ ] . $ = @ ( ).
     */
    private static boolean validGameNickname(String value){return value.matches("[A-Za-z0-9_\\[\\].$=@()]{3,24}");}
    /**
     * Asks for a nickname prefilled with the stored one, trims it, and stores it for this address
     * only if it is valid. Returns null on cancel or invalid input.
     */
    private String askGameNickname(GtaProject.Server chosen){
        String key=gameNicknameKey(chosen);
        String entered=JOptionPane.showInputDialog(window,tr("Ігровий нік"),prefs.get(key,""));
        if(entered==null)return null;String nickname=entered.strip();
        if(!validGameNickname(nickname)){note(tr("Вкажи сумісний ігровий нік."));return null;}
        prefs.put(key,nickname);return nickname;
    }
    /**
     * Accepts only an existing file named omp-launcher.exe, in any case. It saves the path and
     * rebuilds help so its buttons show the choice.
     */
    private String pickOpenMp(){JFileChooser picker=new JFileChooser();picker.setDialogTitle(tr("Вибери встановлений omp-launcher.exe"));
        if(picker.showOpenDialog(window)!=JFileChooser.APPROVE_OPTION)return null;
        File selected=picker.getSelectedFile();
        if(!selected.isFile()||!selected.getName().equalsIgnoreCase("omp-launcher.exe")){
            note(tr("Потрібен виконуваний файл omp-launcher.exe."));return null;}
        String path=selected.getAbsolutePath();prefs.put("omp",path);if(page==Page.HELP)navigate(page);return path;}
    /**
     * Folder picker that starts at the saved folder. On approval it saves the folder and either
     * rebuilds help or just updates the status.
     */
    private void pickGame(){String current=prefs.get("game",""); JFileChooser picker=new JFileChooser(current.isBlank()?null:current);
        picker.setDialogTitle(tr("Вибери папку встановленої GTA"));picker.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if(picker.showOpenDialog(window)==JFileChooser.APPROVE_OPTION){prefs.put("game",picker.getSelectedFile().getAbsolutePath());
            progressText=tr("Папку гри вибрано");if(page==Page.HELP)navigate(page);else updateProgress();}}
    private void copy(GtaProject.Server chosen){
        if(chosen==null){note(tr("Спочатку вибери сервер."));return;}copyAddress(chosen.address());
    }
    private void copyAddress(String address){
        // Copies to the system clipboard with no owner and reports it in the footer status.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(address),null);
        progressText=tr("IP скопійовано");updateProgress();
    }
    /**
     * If the system can't open the folder, its path is shown in a dialog instead.
     */
    private void folder(Path path){try{SystemOpen.folder(path);}catch(Exception ignored){note(path.toString());}}
    /**
     * Only https links with a host and no user info are opened. Malformed links, for which
     * URI.create throws, and other schemes give the unavailable-link note.
     */
    private void open(String link){try{URI uri=URI.create(link);if(!"https".equals(uri.getScheme())||uri.getHost()==null||uri.getUserInfo()!=null)throw new IOException();
        SystemOpen.browse(uri);}catch(Exception ignored){note(tr("Посилання недоступне."));}}
    private void note(String text){JOptionPane.showMessageDialog(window,text,project.title(),JOptionPane.INFORMATION_MESSAGE);}
    /**
     * Transparent panel, so the painted surface of its parent shows through.
     */
    private static JPanel panel(LayoutManager layout){JPanel result=new JPanel(layout);result.setOpaque(false);return result;}
    /**
     * Vertical BoxLayout that left-aligns every child and adds a gap strut before each appended
     * child after the first. Inserts at an explicit index get no strut. With gap 6 and three
     * children: child, 6 px, child, 6 px, child.
     */
    private static JPanel column(int gap){JPanel result=new JPanel(){@Override protected void addImpl(Component component,Object constraints,int index){if(component instanceof JComponent item)item.setAlignmentX(LEFT_ALIGNMENT);
            if(gap>0&&getComponentCount()>0&&index==-1)super.addImpl(Box.createVerticalStrut(gap),null,-1); super.addImpl(component,constraints,index);}};
        result.setLayout(new BoxLayout(result,BoxLayout.Y_AXIS)); result.setOpaque(false); return result;}
    private static JPanel row(int gap){return panel(new FlowLayout(FlowLayout.LEADING,gap,0));}
    /**
     * Horizontal flow whose maximum height equals its preferred height, so a BoxLayout column does
     * not stretch it vertically.
     */
    private static JPanel inline(int gap){JPanel result=new JPanel(new FlowLayout(FlowLayout.LEFT,gap,0))
        {@Override public Dimension getMaximumSize(){return new Dimension(Integer.MAX_VALUE,getPreferredSize().height);}};
        result.setOpaque(false);return result;}
    /**
     * Escapes & first, so the entities produced for < and > are not escaped a second time.
     */
    private static String escapeMarkup(String value){return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");}
    /**
     * Lets a component widen to fill a BoxLayout column while keeping its preferred height.
     */
    private static void stretch(JComponent component){component.setMaximumSize(new Dimension(Integer.MAX_VALUE,component.getPreferredSize().height));}
    private static JPanel card(LayoutManager layout,int pad){return surface(layout,pad,false,false);}
    private static JPanel glass(LayoutManager layout,int pad,boolean raised){return surface(layout,pad,true,raised);}
    /**
     * Dark, nearly opaque surface with an optional trim.
     */
    private static JPanel graphite(LayoutManager layout,int pad,Trim trim){
        return surface(layout,pad,true,false,new Color(33,34,36,243),new Color(21,22,23,242),trim);
    }
    /**
     * Brown-to-blue surface used for sponsored rows, the promotion strip, event news and the
     * season card.
     */
    private static JPanel warmCard(LayoutManager layout,int pad){
        return surface(layout,pad,true,false,new Color(61,51,36,247),new Color(27,35,43,246));
    }
    /**
     * Without explicit colors, glass surfaces use the translucent glass gradient and plain ones a
     * solid blue gradient.
     */
    private static JPanel surface(LayoutManager layout,int pad,boolean glass,boolean raised){
        return surface(layout,pad,glass,raised,glass?GLASS_TOP:new Color(28,50,68),
            glass?GLASS_BOTTOM:new Color(16,35,50));}
    private static JPanel surface(LayoutManager layout,int pad,boolean glass,boolean raised,
            Color top,Color bottom){return surface(layout,pad,glass,raised,top,bottom,Trim.NONE);}
    private static JPanel surface(LayoutManager layout,int pad,boolean glass,boolean raised,
            Color top,Color bottom,Trim accent){
        // Paints on a copy of the Graphics, so its hints and paints do not carry over to the
        // children.
        JPanel result=new JPanel(layout){@Override protected void paintComponent(Graphics graphics){
            Graphics2D drawing=(Graphics2D)graphics.create();drawing.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);drawing.setPaint(new GradientPaint(0,0,top,0,getHeight(),bottom));
            // Fill and outline use arc 25 for glass and 18 otherwise; a faint second outline is
            // drawn 1 px inside.
            int width=getWidth(),height=getHeight(),arc=glass?25:18;drawing.fillRoundRect(0,0,width-1,height-1,arc,arc);
            drawing.setPaint(new GradientPaint(0,0,new Color(135,162,189,glass?130:100),0,height,new Color(99,125,155,74)));
            drawing.drawRoundRect(0,0,width-1,height-1,arc,arc); drawing.setColor(new Color(185,216,238,23));
            drawing.drawRoundRect(1,1,width-3,height-3,arc-2,arc-2);
            // Trim is drawn only on surfaces larger than 45x12. CORNERS calls accentCorners, and
            // LINE draws a teal line that fades to transparent at both ends. Because of how the
            // else branches pair up, the raised highlight is drawn only when accent is NONE.
            if(accent!=Trim.NONE&&width>45&&height>12)if(accent==Trim.CORNERS)accentCorners(drawing,width,height);else{
                drawing.setPaint(new LinearGradientPaint(8,0,width-8,0,new float[]{0,.48f,1},new Color[]{
                    new Color(82,221,229,0),TEAL,new Color(82,221,229,0)}));
                drawing.drawLine(8,1,width-8,1);}
            else if(raised&&width>45&&height>12){float lightStart=width>950?width*.5f:width*.13f;float lightHalf=Math.max(60,width*.28f);
                // Soft highlight along the top edge, fading over seven lines.
                for(int line=1;line<=7;line++){int alpha=line==1?132:(8-line)*5;Color bright=new Color(113,212,251,alpha);Color clear=new Color(113,212,251,0);
                    drawing.setPaint(new LinearGradientPaint(lightStart-lightHalf,0,lightStart+lightHalf,0,new float[]{0,.5f,1},new Color[]{clear,bright,clear}));
                    drawing.drawLine(13,line,width-14,line);}}
            drawing.dispose();}};result.setOpaque(false);
        result.setBorder(new EmptyBorder(pad,pad,pad,pad));return result;}
    private static void accentCorners(Graphics2D drawing,int width,int height){
        // length is width/5 clamped to 25..93, so a 300 px card gets 60.
        int length=Math.min(93,Math.max(25,width/5));
        // Draws the top-left accent, then the same shape rotated into the bottom-right corner.
        for(int corner=0;corner<2;corner++){Graphics2D painter=(Graphics2D)drawing.create();
            // Translating to the far corner and then rotating 180° maps (x,y) to (width-1-x,
            // height-1-y).
            if(corner==1){painter.translate(width-1,height-1);painter.rotate(Math.PI);}
            painter.setStroke(new BasicStroke(2,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
            painter.setPaint(new GradientPaint(6,0,GOLD,length,0,new Color(82,221,229,10)));
            // The bracket runs up the left edge from y=min(23, height-5) to 10, goes diagonally to
            // (10,2), then along the top to x=length. A separate teal dash spans x 27 to min(45,
            // length-2).
            painter.drawPolyline(new int[]{2,2,10,length},new int[]{Math.min(23,height-5),10,2,2},4);
            painter.setColor(new Color(82,221,229,173));painter.drawLine(27,2,Math.min(45,length-2),2);
            painter.dispose();}
    }
    /**
     * Limits only the maximum height; the width can still grow in a BoxLayout column.
     */
    private static void clipHeight(JComponent component,int height){component.setMaximumSize(new Dimension(Integer.MAX_VALUE,height));}
    /**
     * Small framed picture with light darkening; a width of 0 leaves the width to the layout.
     */
    private static JPanel artwork(BufferedImage image,int width,int height){JPanel result=backdrop(image,.06f);
        result.setPreferredSize(new Dimension(width,height));result.setBorder(BorderFactory.createLineBorder(EDGE));return result;}
    private static JPanel backdrop(BufferedImage image,float darkness){return backdrop(image,darkness,false);}
    /**
     * Paints BACK, then the image scaled around its center, then a vertical darkening gradient.
     */
    private static JPanel backdrop(BufferedImage image,float darkness,boolean contain){
        return new JPanel(new BorderLayout()){@Override protected void paintComponent(Graphics graphics){
            Graphics2D drawing=(Graphics2D)graphics.create();drawing.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR); drawing.setColor(BACK);drawing.fillRect(0,0,getWidth(),getHeight());
            if(image!=null){double scaleX=getWidth()/(double)image.getWidth(),scaleY=getHeight()/(double)image.getHeight();
                // contain uses the smaller scale and shows the whole image with BACK bars;
                // otherwise the larger scale covers the panel and crops. A 400x200 image in a
                // 200x200 panel: contain uses 0.5 (200x100), cover uses 1.0 (400x200, cropped).
                double scale=contain?Math.min(scaleX,scaleY):Math.max(scaleX,scaleY);
                int width=(int)(image.getWidth()*scale),height=(int)(image.getHeight()*scale);
                drawing.drawImage(image,(getWidth()-width)/2,(getHeight()-height)/2,width,height,null);}
            // Overlay alpha runs from darkness*110 at the top to darkness*220 at the bottom; .23
            // gives 25 to 50.
            if(darkness>0){drawing.setPaint(new GradientPaint(0,0,new Color(8,19,31,(int)(darkness*110)),0,getHeight(),
                new Color(8,19,31,(int)(darkness*220))));drawing.fillRect(0,0,getWidth(),getHeight());}
            drawing.dispose();}};}
    /**
     * Loads from the classpath root; a missing or unreadable resource returns null instead of
     * throwing.
     */
    private static BufferedImage image(String name){try(InputStream data=GtaLauncher.class.getResourceAsStream("/"+name)){
        return data==null?null:ImageIO.read(data); }catch(IOException ignored){return null;}}
    /**
     * HTML is disabled because labels show project and server data as plain text; sizes of 14 and
     * above are bold.
     */
    private static JLabel title(String value,int size,Color color){JLabel result=new JLabel(value); result.putClientProperty("html.disable",true); result.setFont(new Font(Font.DIALOG,size>=14?Font.BOLD:Font.PLAIN,size));
        result.setForeground(color); return result;}
    private static JTextArea wrap(String value,int size,Color color,boolean bold){return wrap(value,size,color,bold,2);}
    /**
     * Read-only, transparent, unfocusable text area used as a wrapping label. rows and 18 columns
     * set its preferred size, and the full text is repeated as the tooltip.
     */
    private static JTextArea wrap(String value,int size,Color color,boolean bold,int rows){JTextArea result=new JTextArea(value,rows,18); result.setToolTipText(value);
        result.setFont(new Font(Font.DIALOG,bold?Font.BOLD:Font.PLAIN,size)); result.setWrapStyleWord(true); result.setLineWrap(true); result.setForeground(color);
        result.setEditable(false); result.setOpaque(false); result.setFocusable(false); return result;}
    /**
     * Rounded pill painted first; JLabel then draws the text on top of it in super.paintComponent.
     */
    private static JLabel chip(String value,Color background,Color color){JLabel result=new JLabel(value){@Override protected void paintComponent(Graphics graphics){
            Graphics2D drawing=(Graphics2D)graphics.create();drawing.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);drawing.setColor(background);
            drawing.fillRoundRect(0,0,getWidth(),getHeight(),14,14);drawing.setColor(new Color(83,118,146,120));drawing.drawRoundRect(0,0,getWidth()-1,getHeight()-1,14,14);
            drawing.dispose();super.paintComponent(graphics);}}; result.putClientProperty("html.disable",true);
        result.setForeground(color); result.setFont(new Font(Font.DIALOG,Font.PLAIN,12)); result.setBorder(new EmptyBorder(4,8,4,8)); return result;}
    private static JLabel iconChip(String value,Color background,Color color,GtaIcon.Symbol symbol){JLabel result=chip(value,background,color);
        result.setIcon(new GtaIcon(symbol,color,14));result.setIconTextGap(5);return result;}
    private static JButton iconButton(String label,GtaIcon.Symbol symbol,Color background,Runnable action){
        JButton result=button(label,background,action);result.putClientProperty("html.disable",true);
        // The icon takes the button's foreground, which button already set (dark on GOLD, light
        // otherwise), so icon and text match.
        result.setIcon(new GtaIcon(symbol,result.getForeground(),17));result.setIconTextGap(8);
        result.setHorizontalAlignment(SwingConstants.LEFT);return result;}
    /**
     * Custom-painted button. The background color picks the gradient, rollover brightens the top,
     * and focus shows as a light outline because the default focus painting is off.
     */
    private static JButton button(String label,Color background,Runnable action){JButton result=new JButton(label){@Override protected void paintComponent(Graphics graphics){
            Graphics2D drawing=(Graphics2D)graphics.create();drawing.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            Color base=getBackground();Color top=base==GOLD?new Color(255,217,132):base==BLUE?new Color(60,158,231):base;
            // Other colors darken toward the bottom and keep their alpha: PANEL (35,49,65) ends at
            // (29,42,58). A fully transparent background stays invisible, outline included.
            Color bottom=base==GOLD?new Color(223,151,48):base==BLUE?new Color(24,105,187):new Color((int)(base.getRed()*.85),(int)(base.getGreen()*.87),(int)(base.getBlue()*.90),base.getAlpha());
            drawing.setPaint(new GradientPaint(0,0,getModel().isRollover()?top.brighter():top,0,getHeight(),bottom));drawing.fillRoundRect(1,1,getWidth()-2,getHeight()-2,9,9);
            drawing.setColor(isFocusOwner()?TEXT:(base==GOLD?new Color(255,228,166,220):base==BLUE?new Color(131,200,245,185):new Color(123,156,187,base.getAlpha()==0?0:82)));
            drawing.drawRoundRect(1,1,getWidth()-3,getHeight()-3,9,9);
            // Buttons flagged with gta.overview-edge also get corner accents when larger than
            // 44x20.
            if(Boolean.TRUE.equals(getClientProperty("gta.overview-edge"))&&getWidth()>44&&getHeight()>20)
                accentCorners(drawing,getWidth(),getHeight());
            drawing.dispose();super.paintComponent(graphics);}}; result.setFont(new Font(Font.DIALOG,Font.BOLD,12)); result.setBackground(background);
        result.setForeground(background==GOLD?new Color(43,28,9):TEXT);
        result.setContentAreaFilled(false);result.setFocusPainted(false);result.setBorder(new EmptyBorder(8,11,8,11));result.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if(action!=null)result.addActionListener(event->action.run()); return result;}
    /**
     * Page shell with a 23 px heading and a muted subtitle on top; each page adds its body to the
     * center.
     */
    private static JPanel section(String header,String detail){JPanel result=panel(new BorderLayout(0,15));result.setBorder(new EmptyBorder(18,19,14,18));JPanel text=column(4);text.add(title(header,23,TEXT));text.add(title(detail,13,MUTED));result.add(text,BorderLayout.NORTH);return result;}
    /**
     * Content sits at the top of a wrapper so short lists keep their own height instead of
     * stretching to the viewport; only vertical scrolling is allowed.
     */
    private static JScrollPane scroll(JPanel content){JPanel aligned=panel(new BorderLayout());aligned.add(content,BorderLayout.NORTH);JScrollPane result=new JScrollPane(aligned,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);result.setBorder(null);result.setOpaque(false);result.getViewport().setOpaque(false);
        JScrollBar bar=result.getVerticalScrollBar();bar.setUnitIncrement(14);bar.setPreferredSize(new Dimension(9,0));
        bar.setUI(new BasicScrollBarUI(){@Override protected void configureScrollBarColors(){trackColor=new Color(16,29,43);
                thumbColor=new Color(63,99,127);thumbDarkShadowColor=thumbColor;thumbHighlightColor=thumbColor;thumbLightShadowColor=thumbColor;}
            // The arrow buttons are zero-sized, leaving only a 9 px track and thumb.
            @Override protected JButton createDecreaseButton(int orientation){return hiddenArrow();}
            @Override protected JButton createIncreaseButton(int orientation){return hiddenArrow();}
            private JButton hiddenArrow(){JButton result=new JButton();result.setPreferredSize(new Dimension(0,0));return result;}});
        return result;}
    private static JPanel labeled(String label,JComponent value){JPanel result=column(4);result.add(title(label,11,MUTED));result.add(value);return result;}
    /**
     * Text field that paints its hint client property in the muted color while empty, centered
     * vertically using the font's ascent and descent.
     */
    private static JTextField field(String initialText){JTextField result=new JTextField(initialText){
        @Override protected void paintComponent(Graphics graphics){super.paintComponent(graphics);
            Object hint=getClientProperty("hint");if(getText().isEmpty()&&hint!=null){Graphics copy=graphics.create();copy.setColor(MUTED);
                copy.drawString(hint.toString(),getInsets().left,(getHeight()+copy.getFontMetrics().getAscent()-copy.getFontMetrics().getDescent())/2);copy.dispose();}}};
            result.setBackground(PANEL);result.setForeground(TEXT);result.setCaretColor(TEXT);result.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(EDGE),new EmptyBorder(7,9,7,9)));return result;}
    /**
     * Restyles a combo box in the launcher palette at a fixed size.
     */
    private static <T> void selectStyle(JComboBox<T> box,int width,Function<T,String> label,Color background,int height){
        box.setBackground(background);box.setForeground(TEXT);
        box.setUI(new BasicComboBoxUI(){@Override public void paintCurrentValueBackground(Graphics graphics,Rectangle bounds,boolean focused){
                graphics.setColor(background);graphics.fillRect(bounds.x,bounds.y,bounds.width,bounds.height);}
            @Override protected JButton createArrowButton(){JButton result=new JButton("⌄");result.setForeground(MUTED);result.setBackground(background);
                result.setBorder(new EmptyBorder(0,4,0,6));result.setContentAreaFilled(false);return result;}});
        box.setBorder(BorderFactory.createLineBorder(EDGE)); box.setFont(new Font(Font.DIALOG,Font.PLAIN,12));
        box.setPreferredSize(new Dimension(width,height)); box.setMaximumSize(box.getPreferredSize());
        // index < 0 is the closed box's own display cell, which uses label; popup entries use
        // toString, and null shows a dash.
        box.setRenderer((list,value,index,selected,focusCell)->{JLabel result=title(value==null?"—":(index<0?label.apply(value):value.toString()),12,TEXT);
            result.setBorder(new EmptyBorder(4,7,4,7));result.setOpaque(true);result.setBackground(selected?new Color(23,101,153):background);return result;});}
    /**
     * Thin blue bar; its maximum height of 7 stops it from growing in BoxLayout columns.
     */
    private static JProgressBar gauge(){JProgressBar result=new JProgressBar(); result.setPreferredSize(new Dimension(145,6)); result.setMaximumSize(new Dimension(Integer.MAX_VALUE,7));
        result.setForeground(BLUE); result.setBackground(PANEL); result.setOpaque(true); result.setBorderPainted(false); return result;}
}
