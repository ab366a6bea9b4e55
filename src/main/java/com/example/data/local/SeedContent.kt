/*
 * Supplies fixed bilingual reading material and quiz questions that need no network or database
 * source. One singleton holds two read-only lists: six article entities and six trivia questions.
 * Each entry carries Persian and English text side by side. Both lists are built once, when the
 * object is first touched, and every caller then shares them, so no call order is needed beyond
 * referencing the object. Several questions test facts stated in the articles. For example, tr_2
 * asks for the hold time in the 4-7-8 breathing article, so editing an article's numbers can leave
 * its question out of step.
 */
package com.example.data.local

import com.example.model.TriviaQuestion

/**
 * A Kotlin object, so its properties are initialised once, on first access, and each read returns
 * that same list instance. ContentArticleEntity is used without an import, so it resolves from
 * this package. The lists come from listOf and are exposed as List, which offers no add or remove
 * to callers. Nothing here checks ids or categories at runtime, and listOf accepts duplicates.
 * Keeping article ids and trivia ids distinct therefore depends on whoever edits these entries.
 */
object SeedContent {

    /**
     * Every article here is marked isBundledOffline = true and carries its text in both Persian and
     * English, with each field set for both languages. Category is a plain string, so a
     * misspelling still compiles. The only values used are WELLNESS, EDUCATION and DAILY_NEWS. Ids
     * all start with "art_" and differ from one another. The readTimeMinutes values run from 1 to
     * 3. The publishedDateLabel is shown text rather than a code, and it is not the same on every entry.
     */
    val bundledArticles: List<ContentArticleEntity> = listOf(
        ContentArticleEntity(
            articleId = "art_focus_breathing",
            titleFa = "تکنیک تنفس ۴-۷-۸ برای آرامش در صف‌های انتظار",
            titleEn = "The 4-7-8 Breathing Technique While You Wait",
            summaryFa = "چگونه تنها در ۲ دقیقه ضربان قلب را آرام و تمرکز را بازیابی کنیم.",
            summaryEn = "How to lower stress and restore calm focus in under two minutes.",
            bodyFa = "در مکان‌های شلوغ یا کلینیک‌ها، انتظار می‌تواند سطح کورتیزول را بالا ببرد. با ۴ ثانیه دم آرام از بینی، ۷ ثانیه نگه‌داشتن نفس و ۸ ثانیه بازدم کنترل‌شده از دهان، سیستم عصبی پاراسمپاتیک فعال می‌شود. انجام ۴ چرخه از این تمرین هنگام نشستن با فاصله مناسب، فشار روانی انتظار را به شکل محسوسی کاهش می‌دهد.",
            bodyEn = "Waiting in busy clinics or offices can elevate cortisol. Inhale quietly for 4 seconds, hold for 7 seconds, and exhale steadily for 8 seconds. Four cycles activate your parasympathetic nervous system, turning idle waiting into genuine recovery.",
            category = "WELLNESS",
            readTimeMinutes = 2,
            isBundledOffline = true,
            publishedDateLabel = "آفلاین · Offline"
        ),
        ContentArticleEntity(
            articleId = "art_offline_mesh",
            titleFa = "شبکه‌های محلی بدون اینترنت چگونه کار می‌کنند؟",
            titleEn = "How Local Mesh & Hotspot Networks Work Offline",
            summaryFa = "آشنایی ساده با پروتکل NSD و ارتباط مستقیم بین گوشی‌ها بدون اینترنت.",
            summaryEn = "A quick guide to NSD discovery and peer-to-peer Wi-Fi without cell data.",
            bodyFa = "فناوری کشف خدمت شبکه (NSD) به دستگاه‌ها اجازه می‌دهد در یک هات‌اسپات محلی، خدمات خود را بدون نیاز به سرور ابری معرفی کنند. هر خدمت‌دهنده یک شناسه یکتا و کد ۶ رقمی پخش می‌کند تا حتی اگر دو مرکز نام یکسان داشته باشند، اتصال بدون خطا و سریع انجام شود.",
            bodyEn = "Network Service Discovery (NSD) lets devices advertise services directly over a local Wi-Fi Hotspot without cloud routers. By pairing NSD metadata with a unique host UUID and 6-digit join code, identically named desks never collide.",
            category = "EDUCATION",
            readTimeMinutes = 3,
            isBundledOffline = true,
            publishedDateLabel = "آفلاین · Offline"
        ),
        ContentArticleEntity(
            articleId = "art_micro_learning",
            titleFa = "قانون ۱۰ دقیقه طلایی: تبدیل زمان مرده به یادگیری",
            titleEn = "The 10-Minute Micro-Learning Habit",
            summaryFa = "چرا مطالعه تکه‌های کوتاه در زمان‌های انتظار بازدهی بالاتری دارد؟",
            summaryEn = "Why bite-sized reading in waiting rooms beats endless scrolling.",
            bodyFa = "پژوهش‌های شناختی نشان می‌دهد مغز انسان اطلاعات ۳ تا ۵ دقیقه‌ای را با تمرکز بالاتری کدگذاری می‌کند. اگر هنگام انتظار در صف به جای نگرانی از نوبت، یک نکته علمی یا مهارت کاربردی بخوانید، در پایان ماه معادل چند ساعت مطالعه متمرکز خواهید داشت.",
            bodyEn = "Cognitive research shows short 3-to-5-minute reading bursts improve retention compared to fragmented social feeds. Turning waiting-room gaps into focused micro-reading compounds into hours of learning each month.",
            category = "EDUCATION",
            readTimeMinutes = 3,
            isBundledOffline = true,
            publishedDateLabel = "آفلاین · Offline"
        ),
        ContentArticleEntity(
            articleId = "art_news_digital_health",
            titleFa = "اخبار فناوری: گسترش سامانه‌های نوبت‌دهی هوشمند کم‌تراکم",
            titleEn = "Tech Brief: Low-Density Smart Queues Reduce Crowding",
            summaryFa = "گزارش روز درباره تاثیر نوبت‌دهی غیرمتمرکز بر بهداشت و آرامش محیط‌های عمومی.",
            summaryEn = "How decentralized queuing improves comfort and spacing in public venues.",
            bodyFa = "مراکز درمانی و دفاتر خدمات شهری در مناطق با اینترنت ضعیف، به سمت سامانه‌های صف محلی حرکت کرده‌اند. این روش ضمن حذف تجمع در راهروهای کوچک، به مراجعان اجازه می‌دهد در فضای باز یا صندلی‌های با فاصله بنشینند و هشدار نوبت را روی گوشی دریافت کنند.",
            bodyEn = "Clinics and municipal service centers in low-connectivity areas are adopting local Hotspot queues. Visitors stay seated comfortably apart—even outdoors—and receive real-time turn alerts right before their counter opens.",
            category = "DAILY_NEWS",
            readTimeMinutes = 2,
            isBundledOffline = true,
            publishedDateLabel = "خبر برگزیده"
        ),
        ContentArticleEntity(
            articleId = "art_posture_check",
            titleFa = "نکته سریع سلامت: اصلاح وضعیت گردن و کمر روی صندلی انتظار",
            titleEn = "Quick Posture Reset While Seated in a Lounge",
            summaryFa = "سه حرکت ساده نشسته برای پیشگیری از خشکی گردن هنگام کار با موبایل.",
            summaryEn = "Three subtle seated stretches to prevent tech-neck while checking your phone.",
            bodyFa = "هنگام نگاه کردن به گوشی، زاویه سر فشار زیادی به مهره‌های گردن وارد می‌کند. گوشی را کمی بالاتر در راستای دید نگه دارید، شانه‌ها را به عقب و پایین رها کنید و هر ۵ دقیقه یک بار به مدت ۱۰ ثانیه به نقطه‌ای دورتر نگاه کنید تا عضلات چشم استراحت کنند.",
            bodyEn = "Looking down at your phone multiplies neck strain. Raise the screen closer to eye level, relax your shoulders down and back, and glance at a distant point for 10 seconds every few minutes to rest eye muscles.",
            category = "WELLNESS",
            readTimeMinutes = 1,
            isBundledOffline = true,
            publishedDateLabel = "آفلاین · Offline"
        ),
        ContentArticleEntity(
            articleId = "art_fair_play",
            titleFa = "آداب جابجایی توافقی نوبت در بازی‌های صف",
            titleEn = "Fair Play Guide for Consensual Queue Swaps",
            summaryFa = "چگونه با قوانین عادلانه بازی کنیم بدون آنکه نظم صف به هم بخورد.",
            summaryEn = "How mutual-consent duel stakes keep waiting fun without disrupting the line.",
            bodyFa = "در آرام‌صف، بازی با شرط جابجایی نوبت فقط زمانی فعال است که هر دو نفر با آگاهی کامل بپذیرند و هیچ‌یک در ۲ نوبت اول صف نباشند. همچنین با نزدیک شدن نوبت، سیستم به صورت خودکار از بازی خارج می‌شود تا هیچ کاربری نوبتش را از دست ندهد.",
            bodyEn = "In AramSaf, queue-swap stakes only activate when both guests explicitly agree and neither is within the top 2 urgent positions. As your turn nears, the Turn-Guard automatically exits the match so nobody misses their desk call.",
            category = "DAILY_NEWS",
            readTimeMinutes = 2,
            isBundledOffline = true,
            publishedDateLabel = "راهنمای روز"
        )
    )

    /**
     * Six questions, tr_1 to tr_6, passed to TriviaQuestion by position in this order: id, Persian
     * question, English question, Persian options, English options, an integer, Persian category
     * label, English category label. Every option list holds four entries, and the Persian and
     * English lists follow the same order. In every entry the integer is 0 or 1. Read as a
     * zero-based index, it picks the option that answers the question in both languages: tr_2 has
     * 1, which selects "۷ ثانیه" and "7 seconds". Reordering the options without changing that
     * integer makes it point at a different option. Because the arguments are positional, swapping
     * two string arguments still compiles.
     */
    val triviaBank: List<TriviaQuestion> = listOf(
        TriviaQuestion("tr_1", "کدام فناوری به دستگاه‌ها اجازه می‌دهد بدون اینترنت یکدیگر را در شبکه وای‌فای محلی پیدا کنند؟", "Which technology lets devices discover each other on a local Wi-Fi network without internet?", listOf("NSD / mDNS", "GPS ماهواره‌ای", "پیامک متنی", "کابل HDMI"), listOf("NSD / mDNS", "Satellite GPS", "SMS Text", "HDMI Cable"), 0, "شبکه", "Networking"),
        TriviaQuestion("tr_2", "در تمرین تنفس آرامش‌بخش ۴-۷-۸، چند ثانیه باید نفس را نگه داشت؟", "In the 4-7-8 calming breath exercise, how many seconds do you hold your breath?", listOf("۴ ثانیه", "۷ ثانیه", "۸ ثانیه", "۱۲ ثانیه"), listOf("4 seconds", "7 seconds", "8 seconds", "12 seconds"), 1, "سلامت", "Wellness"),
        TriviaQuestion("tr_3", "کدام مورد از تداخل نام دو خدمت‌دهنده همنام در شبکه محلی جلوگیری می‌کند؟", "What prevents two identically named providers from colliding on a local network?", listOf("فقط نام فارسی", "شناسه یکتای UUID و کد ۶ رقمی", "روشنایی صفحه", "حالت پرواز"), listOf("Display name only", "Unique UUID & 6-digit code", "Screen brightness", "Airplane mode"), 1, "فناوری", "Tech"),
        TriviaQuestion("tr_4", "مدت زمان بهینه هر جلسه یادگیری خرد (Micro-learning) در زمان انتظار چقدر است؟", "What is the ideal duration for a focused micro-learning burst while waiting?", listOf("۳ تا ۵ دقیقه", "۳ ساعت", "۱۵ ثانیه", "۶۰ دقیقه"), listOf("3 to 5 minutes", "3 hours", "15 seconds", "60 minutes"), 0, "آموزش", "Learning"),
        TriviaQuestion("tr_5", "کدام عنصر در جدول تناوبی با نماد O شناخته می‌شود و برای حیات ضروری است؟", "Which chemical element has the symbol 'O' and is essential for respiration?", listOf("طلا", "اکسیژن", "اُسمیم", "آهن"), listOf("Gold", "Oxygen", "Osmium", "Iron"), 1, "علوم", "Science"),
        TriviaQuestion("tr_6", "در صف آرام‌صف، چه زمانی شرط جابجایی نوبت در بازی قفل می‌شود؟", "In AramSaf, when are queue-swap stakes locked for safety?", listOf("وقتی در ۲ نوبت اول باشید", "فقط در روزهای تعطیل", "وقتی باتری ۱۰۰٪ باشد", "هرگز قفل نمی‌شود"), listOf("When within top 2 positions", "Only on holidays", "At 100% battery", "Never locked"), 0, "قوانین صف", "Queue Rules")
    )
}
