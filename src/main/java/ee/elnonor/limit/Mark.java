/*
 * Holds one speed-limit observation: it parses a semicolon-separated record into fields, can shift
 * its position back along a GPS track, and writes it back in the same field order with encode. The
 * constructor and encode must stay in step, because Detector copies a mark by passing its encode
 * output back into the constructor. Detector turns a stream of screen and OSM readings into
 * automatic marks. details, title, message and comparison build display and report text from the
 * parsed fields.
 */
package ee.elnonor.limit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class Mark {
    /**
     * Values of state; each one is also the index of its label in states.
     */
    static final int WAIT = 0, CHECKED = 1, READY = 2, SENT = 3, UNCERTAIN = 4;

    /**
     * One track fix: time in milliseconds, since compensate subtracts lag*100 from it, and
     * accuracy in metres, compared against 15.
     */
    static class Point {
        final long time;
        final double lat, lon;
        final float accuracy;
        Point(long time, double lat, double lon, float accuracy) {
            this.time = time; this.lat = lat; this.lon = lon; this.accuracy = accuracy;
        }
    }

    final static String[] states = { "Требуют проверки", "Подтверждённые", "Готовы к отправке",
            "Отправленные", "Проверить отправку" };

    String raw;     // исходная строка записи
    long time;      // время записи
    double lat, lon;
    int dir;
    String label;   // выбранная пользователем метка; "?" — не выбрана
    float error;    // погрешность координат в метрах
    double gpsLat, gpsLon; // исходные координаты GPS до компенсации задержки
    int lag;        // задержка отметки в десятых долях секунды; 0 — не компенсировалась
    int offset;     // сдвиг отметки назад по треку после компенсации, м
    boolean missed; // компенсация не нашла подходящих точек трека
    int osm;        // ограничение по OSM; 0 — нет данных
    int screen;     // показание экрана; 0 — нет
    int state, source;  // источник: 1 — вручную, 2 — автообнаружение, 0 — старая запись
    Section section; // участок дороги
    int car = -1;    // скорость автомобиля; -2 — отправлять только в OSM
    long note;

    /**
     * Needs at least six fields. Fewer fields throw ArrayIndexOutOfBoundsException, and
     * non-numeric fields throw NumberFormatException.
     */
    Mark(String s) {
        raw = s;
        String[] f = s.split(";");
        time = Long.parseLong(f[0]); lat = Double.parseDouble(f[1]); lon = Double.parseDouble(f[2]);
        dir = Integer.parseInt(f[3]); label = f[4]; error = Float.parseFloat(f[5]);
        // Defaults the GPS position to the mark position, so records without fields 15 and 16 have
        // equal pairs.
        gpsLat = lat; gpsLon = lon;
        // Поля добавлялись в конец записи, поэтому набор читаемых полей зависит от её длины.
        // Участок хранится в 18-м поле: метка должна быть лимитом и стоять в начальной точке участка.
        if (f.length == 18) {
            section = Section.decode(f[17]);
            // The stored point is the section's last point when section.dir is 2, otherwise its
            // first point.
            long p = section.pts.get(section.dir == 2 ? section.pts.size()-1 : 0);
            // The pattern accepts 5, 10 to 90 in steps of ten, 100, 110 and 120, so "60 км/ч"
            // passes and "130 км/ч" throws. The tolerance is 1e-6 degrees in each coordinate.
            if (!label.matches("(5|[1-9]0|1[012]0) км/ч") || Math.abs(lat-Section.lat(p))>1e-6
                    || Math.abs(lon-Section.lon(p))>1e-6) throw new IllegalArgumentException();
        }
        // The checks have no else, so an 18-field record also goes through every shorter case
        // below.
        if (f.length >= 17) { source = Integer.parseInt(f[13]); car = Integer.parseInt(f[14]);
            gpsLat = Double.parseDouble(f[15]); gpsLon = Double.parseDouble(f[16]); }
        if (f.length >= 13) lag = Integer.parseInt(f[12]);
        if (f.length >= 12) { offset = Integer.parseInt(f[10]); missed = "1".equals(f[11]); }
        if (f.length >= 10) { osm = Integer.parseInt(f[6]); screen = Integer.parseInt(f[7]); state = Integer.parseInt(f[8]); note = Long.parseLong(f[9]); }
    }

    /**
     * Zero or negative means no reading and shows a dash.
     */
    String val(int v) { return v <= 0 ? "—" : v+" км/ч"; }
    String details() {
        if (section != null) return "Участок"+" · "+label+"\n"+section.info();
        return (source==2? "Начало расхождения · положение знака не проверено. Только LIMIT.\n"
            : label.endsWith("км/ч")? "Начало действия знака по ходу движения"+"\n" : "")
            + "Источник"+" · " + (source==2?"Авто":source==1?"Вручную":"Старая запись")
            + "\nВы указали"+" · " + (label.equals("?")?"—":label)
            + "\nОкно слежения"+" · " + val(screen)+"\nБаза OSM"+" · " + val(osm)
            + "\nАвтомобиль"+" · " + (car>=0?car+" км/ч":"—")
            + (source==2?"\nОснование"+" · "+(osm==0?
                "нет лимита OSM, 4 показания GPS":
                "расхождение с OSM, 2 показания GPS"):"");
    }
    /**
     * Returns false only for a section mark whose car is -2.
     */
    boolean useLocal() { return section == null || car != -2; }
    /**
     * Needs a section and at least one destination. Choosing no car gives -2, the OSM-only marker.
     * The state becomes READY when OSM was checked and CHECKED otherwise.
     */
    void destinations(boolean car, boolean checkedOsm) {
        if (section==null || !car && !checkedOsm) throw new IllegalArgumentException();
        this.car = car?-1:-2; state = checkedOsm?READY:CHECKED;
    }
    /**
     * Writes the first 17 fields in the order the constructor reads them, and adds the section as
     * field 18. The raw field is not updated.
     */
    String encode() { return time+";"+lat+";"+lon+";"+dir+";"+label+";"+error+";"+osm+";"+screen+";"+state+";"+note+";"+offset+";"+(missed?1:0)+";"+lag+";"+source+";"+car+";"+gpsLat+";"+gpsLon+(section==null?"":";"+section.encode()); }

    String comparison() { return "OSM "+(osm==0?"?":osm)+"   ·   "+"Экран"+" "+screen+" км/ч"; }
    /**
     * A section mark shows label, way and rounded length, with an OSM-only prefix when useLocal is
     * false. Otherwise an unlabelled mark with a screen reading shows the comparison, and any
     * other mark shows its label.
     */
    String title() { return section!=null? (useLocal()?"":"Только OSM"+" · ")+label+" · "+section.way()+" · "+Math.round(section.length)+" м" : screen>0 && label.equals("?") ? comparison() : label; }

    /**
     * Uses the device locale and the default time zone.
     */
    String date() { return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",Locale.getDefault()).format(new Date(time)); }
    // Автоотметки и выбоины не отправляются в OSM
    boolean localOnly() { return source==2 || label.equals("Выбоина"); }
    String message() {
        // Throws unless the mark is READY and has a chosen label.
        if (state != READY || label.equals("?")) throw new IllegalStateException();
        if (section!=null) return section.note(label);
        return (label.endsWith("км/ч")? "Начало ограничения. ":"")+"Личное наблюдение "+new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date(time))+
               " — "+label+(dir>=0?", направление движения "+dir+"°":"")+". Просьба проверить на карте.";
    }

    // Отметки с одинаковыми показаниями ближе 90 м и с разницей направлений меньше 55° считаются одной.
    boolean nearby(Mark o) {
        // IEEEremainder maps the heading difference into -180..180, so headings 350 and 10 give
        // -20 and still count as one mark.
        if (screen!=o.screen || osm!=o.osm || Math.abs(Math.IEEEremainder(dir-o.dir, 360)) >= 55) return false;
        // Flat-earth distance at 111320 m per degree, with longitude scaled by the cosine of the
        // latitude.
        return Math.hypot((lat-o.lat)*111320, (lon-o.lon)*111320*Math.cos(Math.toRadians(lat))) < 90;
    }

    // Переносит отметку назад по треку на lag десятых секунды, интерполируя между точками истории.
    // Разрыв больше 2,5 с, плохая точность или слишком большой скачок координат оставляют отметку на месте.
    void compensate(int lag, List<Point> pts) {
        if ((source==0 && screen==0) || lag<=0 || this.lag !=0) return; // компенсация выполняется один раз
        // The lag is in tenths of a second, so lag 15 targets 1500 ms earlier. missed is set first
        // and cleared only when interpolation succeeds.
        this.lag=lag; missed=true; long at=time-lag*100L;
        for (int i=pts.size()-1;i>=0;i--) {
            // Only a fix stamped exactly at the mark's time starts the walk. Without one, the mark
            // keeps missed set.
            if (pts.get(i).time!=time) continue;
            Point a=pts.get(i); double walked = 0; // путь по треку от точки отметки до точки a
            for (int j=i-1;j>=0;j--) {
                Point b=pts.get(j); long dt=a.time-b.time;
                if(dt<=0 || dt>2500 || a.accuracy>15 || b.accuracy>15) return;
                double d=Math.hypot((a.lat-b.lat)*111320,(a.lon-b.lon)*111320*
                    Math.cos(Math.toRadians((a.lat+b.lat)/2)));
                // 0.06 m per ms is 60 m/s, so a 1000 ms gap allows at most 64 m.
                if (d > .06*dt+4) return; // скачок быстрее 60 м/с с запасом 4 м считается ошибкой
                if (at >= b.time) {
                    // With a at 10000 ms, b at 9000 ms and the target at 9500 ms, f is 0.5 and the
                    // mark lands halfway between them. offset is the negative track distance
                    // walked.
                    double f=(a.time-at)/(double)dt;
                    lat=a.lat+(b.lat-a.lat)*f; lon=a.lon+(b.lon-a.lon)*f;
                    offset=-(int)Math.round(walked+d*f); error=Math.max(a.accuracy,b.accuracy); missed=false;
                    return;
                } walked+=d; a=b;
            }
            return;
        }
    }

    /**
     * first is the candidate of the current series and same counts its matching readings. equal
     * counts consecutive agreements, and active is the last discrepancy reported.
     */
    static class Detector { // автообнаружение расхождений между показанием экрана и OSM
        Mark active, first; int same, equal; long lastFix, previous;
        void reset() { active = null; first = null; equal = same = 0; lastFix = previous = 0; }

        Mark fix(boolean recording, boolean base, long elapsed, long now, double lat, double lon, int dir, float accuracy, int osm, int screen) {
            if (!recording || !base) { reset(); return null; }
            // More than 12000 since the last usable reading clears everything, including active.
            if (elapsed - previous>12_000) reset();
            if (elapsed-lastFix>2500) { first=null; equal=same=0; } // разрыв в показаниях обрывает серию
            lastFix=elapsed;
            // An unusable reading breaks the candidate series but keeps active and equal.
            if (dir < 0 || accuracy > 15 || screen <= 0) { first=null; same=0; return null; }
            previous=elapsed;
            if (screen == osm) {
                if (++equal >= 3) active=null; // три совпадения подряд завершают активное расхождение
                first=null; same=0; return null;
            }
            equal=0;
            // То же расхождение в сходном направлении уже отмечено
            if (active != null && active.osm == osm && active.screen == screen
                    && Math.abs(Math.IEEEremainder(active.dir-dir,360)) < 125) {
                first=null; same=0; return null;
            }
            if (first != null && first.osm == osm && first.screen == screen
                    && Math.abs(Math.IEEEremainder(first.dir-dir,360)) <= 60) {
                // same starts at 1, so with a known OSM limit the second matching reading reports
                // a mark. Without an OSM limit, the fourth one does.
                if (++same < (osm==0 ? 4 : 2)) return null;
                active=first; first=null; same=0; // отметка ставится в точке первого показания серии
                // Returns a copy built from the encoding, so the caller's mark is separate from
                // active. Source, screen and osm survive because the encoding has 17 fields.
                return new Mark(active.encode());
            }
            // Uses the now clock for the mark's time and elapsed only for the gaps. The six-field
            // record leaves source, screen and osm to be set afterwards.
            first=new Mark(now+";"+lat+";"+lon+";"+dir+";?;"+accuracy); first.source=2; first.screen=screen; first.osm=osm; same=1;
            return null;
        }
    }
}
