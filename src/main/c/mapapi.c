/*
 * libmapapi: the native methods of com.valralia.api.unix.UnixNative, for Linux.
 *
 * Built by the Maven build (gcc, phase compile) into target/native/libmapapi.so; the program
 * finds it through -Djava.library.path=target/native.
 *
 * Strings are passed as modified UTF-8 (GetStringUTFChars/NewStringUTF). Failures of the calls
 * that return a number or nothing throw java.io.IOException with the system's message.
 */

#include <jni.h>

#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <grp.h>
#include <limits.h>
#include <mntent.h>
#include <net/if.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <pwd.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/sysinfo.h>
#include <sys/types.h>
#include <sys/utsname.h>
#include <unistd.h>

#define JNI(name) Java_com_valralia_api_unix_UnixNative_##name

extern char **environ;

/* Throws java.io.IOException "<what>: <strerror(errno)>". */
static void throwIO(JNIEnv *env, const char *what)
{
  char msg[PATH_MAX + 256];
  jclass c = (*env)->FindClass(env, "java/io/IOException");

  snprintf(msg, sizeof msg, "%s: %s", what, strerror(errno));
  if (c != NULL)
    (*env)->ThrowNew(env, c, msg);
}

/* Copies a Java string into buf (size PATH_MAX); 0 if it is null. */
static int getPath(JNIEnv *env, jstring s, char *buf)
{
  const char *chars;

  if (s == NULL)
    return 0;
  chars = (*env)->GetStringUTFChars(env, s, NULL);
  if (chars == NULL)
    return 0;
  snprintf(buf, PATH_MAX, "%s", chars);
  (*env)->ReleaseStringUTFChars(env, s, chars);
  return 1;
}

/* Reads the first line of a file into buf without its newline; 0 if it cannot be read. */
static int readLine(const char *file, char *buf, size_t size)
{
  FILE *f = fopen(file, "r");
  int ok;

  if (f == NULL)
    return 0;
  ok = fgets(buf, size, f) != NULL;
  fclose(f);
  if (ok)
    buf[strcspn(buf, "\n")] = '\0';
  return ok;
}

/* The value after the ':' of the first /proc/cpuinfo line that starts with key; 0 if none. */
static int cpuinfo(const char *key, char *buf, size_t size)
{
  char line[512];
  FILE *f = fopen("/proc/cpuinfo", "r");
  int found = 0;

  if (f == NULL)
    return 0;
  while (!found && fgets(line, sizeof line, f) != NULL)
  {
    char *colon = strchr(line, ':');

    if (colon != NULL && strncmp(line, key, strlen(key)) == 0)
    {
      colon++;
      while (*colon == ' ' || *colon == '\t')
        colon++;
      colon[strcspn(colon, "\n")] = '\0';
      snprintf(buf, size, "%s", colon);
      found = 1;
    }
  }
  fclose(f);
  return found;
}

JNIEXPORT void JNICALL JNI(init)(JNIEnv *env, jclass cls)
{
  /* nothing to set up on Linux */
}

/*
 * One property of the file system holding path (codes UnixFileApi.FS_*): sizes in KB, the mount
 * point and type from the longest mount point in /proc/mounts that contains the path.
 */
JNIEXPORT jstring JNICALL JNI(ReadFileSystemProperty)(JNIEnv *env, jclass cls, jstring jpath, jint prop)
{
  char path[PATH_MAX], real[PATH_MAX], buf[PATH_MAX + 64];
  struct statvfs vfs;

  if (!getPath(env, jpath, path))
    return NULL;
  if (statvfs(path, &vfs) != 0)
  {
    throwIO(env, path);
    return NULL;
  }
  buf[0] = '\0';
  switch (prop)
  {
  case 1: snprintf(buf, sizeof buf, "%llu", (unsigned long long) vfs.f_blocks * vfs.f_frsize / 1024); break;
  case 2: snprintf(buf, sizeof buf, "%llu", (unsigned long long) vfs.f_bfree * vfs.f_frsize / 1024); break;
  case 3: snprintf(buf, sizeof buf, "%llu", (unsigned long long) vfs.f_bavail * vfs.f_frsize / 1024); break;
  case 5: snprintf(buf, sizeof buf, "%lu", (unsigned long) vfs.f_flag); break;
  case 6: snprintf(buf, sizeof buf, "%lu", (unsigned long) vfs.f_bsize); break;
  case 7: snprintf(buf, sizeof buf, "%lu", (unsigned long) vfs.f_frsize); break;
  case 8: snprintf(buf, sizeof buf, "%llu", (unsigned long long) vfs.f_files); break;
  case 9: snprintf(buf, sizeof buf, "%llu", (unsigned long long) vfs.f_ffree); break;
  case 10: snprintf(buf, sizeof buf, "%llu", (unsigned long long) vfs.f_favail); break;
  case 11: snprintf(buf, sizeof buf, "%lu", (unsigned long) vfs.f_namemax); break;
  case 12: snprintf(buf, sizeof buf, "%lu", (unsigned long) vfs.f_fsid); break;
  case 4:
  case 13:
    {
      FILE *m = setmntent("/proc/mounts", "r");
      struct mntent *e;
      size_t best = 0;

      if (realpath(path, real) == NULL || m == NULL)
      {
        throwIO(env, path);
        if (m != NULL)
          endmntent(m);
        return NULL;
      }
      while ((e = getmntent(m)) != NULL)
      {
        size_t n = strlen(e->mnt_dir);

        /* a later mount over the same point wins */
        if (strncmp(real, e->mnt_dir, n) == 0 && (real[n] == '/' || real[n] == '\0' || n == 1) && n >= best)
        {
          best = n;
          snprintf(buf, sizeof buf, "%s", prop == 4 ? e->mnt_dir : e->mnt_type);
        }
      }
      endmntent(m);
    }
    break;
  }
  return (*env)->NewStringUTF(env, buf);
}

/* One property of a file (codes UnixFileApi.F_*); the mode is its permission bits (07777). */
JNIEXPORT jlong JNICALL JNI(ReadFileProperty)(JNIEnv *env, jclass cls, jstring jpath, jint prop, jboolean follow)
{
  char path[PATH_MAX];
  struct stat st;

  if (!getPath(env, jpath, path))
    return -1;
  if ((follow ? stat(path, &st) : lstat(path, &st)) != 0)
  {
    throwIO(env, path);
    return -1;
  }
  switch (prop)
  {
  case 1: return (jlong) st.st_dev;
  case 2: return (jlong) st.st_nlink;
  case 3: return (jlong) (st.st_mode & 07777);
  case 4: return (jlong) st.st_uid;
  case 5: return (jlong) st.st_gid;
  case 6: return (jlong) st.st_size;
  case 7: return (jlong) st.st_mtime;
  case 8: return (jlong) st.st_atime;
  case 9: return (jlong) st.st_ctime;
  case 10: return (jlong) st.st_ino;
  case 11: return (jlong) st.st_blksize;
  }
  return -1;
}

JNIEXPORT void JNICALL JNI(SetFileMode)(JNIEnv *env, jclass cls, jstring jpath, jint mode)
{
  char path[PATH_MAX];

  if (getPath(env, jpath, path) && chmod(path, (mode_t) mode) != 0)
    throwIO(env, path);
}

/*
 * System information (codes UnixSystemApi.F_*), "" when unknown. Memory in KB; virtual memory is
 * swap.
 */
JNIEXPORT jstring JNICALL JNI(GetSystemInfo)(JNIEnv *env, jclass cls, jint prop)
{
  char buf[512];
  struct utsname u;
  struct sysinfo si;
  unsigned long long unit;

  buf[0] = '\0';
  if (uname(&u) != 0 || sysinfo(&si) != 0)
    return (*env)->NewStringUTF(env, buf);
  unit = si.mem_unit ? si.mem_unit : 1;
  switch (prop)
  {
  case 1: snprintf(buf, sizeof buf, "%s", u.sysname); break;
  case 2: snprintf(buf, sizeof buf, "%s", u.nodename); break;
  case 3: snprintf(buf, sizeof buf, "%s", u.release); break;
  case 4: snprintf(buf, sizeof buf, "%s", u.version); break;
  case 5:
  case 6: snprintf(buf, sizeof buf, "%s", u.machine); break;
  case 7:
    if (!cpuinfo("model name", buf, sizeof buf))
      cpuinfo("CPU part", buf, sizeof buf);
    break;
  case 8: readLine("/sys/class/dmi/id/product_name", buf, sizeof buf); break;
  case 9: readLine("/sys/class/dmi/id/sys_vendor", buf, sizeof buf); break;
  case 10: readLine("/sys/class/dmi/id/product_serial", buf, sizeof buf); break;
  case 11: snprintf(buf, sizeof buf, "%llu", (unsigned long long) si.totalram * unit / 1024); break;
  case 12:
    if (readLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", buf, sizeof buf))
      snprintf(buf, sizeof buf, "%ld", atol(buf) / 1000);
    else if (cpuinfo("cpu MHz", buf, sizeof buf))
      snprintf(buf, sizeof buf, "%ld", (long) atof(buf));
    break;
  case 13: snprintf(buf, sizeof buf, "%ld", sysconf(_SC_NPROCESSORS_ONLN)); break;
  case 14: snprintf(buf, sizeof buf, "%llu", (unsigned long long) si.totalswap * unit / 1024); break;
  case 15: snprintf(buf, sizeof buf, "%d", atoi(u.release)); break;
  case 16:
    {
      char *dot = strchr(u.release, '.');

      snprintf(buf, sizeof buf, "%d", dot != NULL ? atoi(dot + 1) : 0);
    }
    break;
  case 17: snprintf(buf, sizeof buf, "%llu", (unsigned long long) si.freeram * unit / 1024); break;
  case 18: snprintf(buf, sizeof buf, "%llu", (unsigned long long) si.freeswap * unit / 1024); break;
  case 19:
  case 20: snprintf(buf, sizeof buf, "%d", strstr(u.machine, "64") != NULL ? 64 : 32); break;
  }
  return (*env)->NewStringUTF(env, buf);
}

/* The interface names, e.g. "lo;eth0". */
JNIEXPORT jstring JNICALL JNI(GetNetworkInterfaceList)(JNIEnv *env, jclass cls)
{
  char buf[4096];
  struct if_nameindex *list = if_nameindex(), *i;

  buf[0] = '\0';
  for (i = list; i != NULL && i->if_name != NULL; i++)
  {
    if (buf[0] != '\0')
      strncat(buf, ";", sizeof buf - strlen(buf) - 1);
    strncat(buf, i->if_name, sizeof buf - strlen(buf) - 1);
  }
  if (list != NULL)
    if_freenameindex(list);
  return (*env)->NewStringUTF(env, buf);
}

static const struct { int flag; const char *name; } ifFlags[] = {
  { IFF_UP, "UP" }, { IFF_BROADCAST, "BROADCAST" }, { IFF_DEBUG, "DEBUG" },
  { IFF_LOOPBACK, "LOOPBACK" }, { IFF_POINTOPOINT, "POINTOPOINT" }, { IFF_NOTRAILERS, "NOTRAILERS" },
  { IFF_RUNNING, "RUNNING" }, { IFF_NOARP, "NOARP" }, { IFF_PROMISC, "PROMISC" },
  { IFF_ALLMULTI, "ALLMULTI" }, { IFF_MULTICAST, "MULTICAST" }
};

/*
 * One field of an interface (codes UnixNetworkApi.F_*): 1 IPv4 address, 2 netmask, 3 MTU,
 * 4 broadcast address, 5 flags ("UP,BROADCAST,RUNNING,MULTICAST"); "" when it has none, null for
 * another code.
 */
JNIEXPORT jstring JNICALL JNI(ReadNetworkInterfaceInfo)(JNIEnv *env, jclass cls, jstring jname, jint field)
{
  char name[PATH_MAX], buf[256];
  struct ifreq r;
  int s, ok = 0;
  unsigned long req;

  switch (field)
  {
  case 1: req = SIOCGIFADDR; break;
  case 2: req = SIOCGIFNETMASK; break;
  case 3: req = SIOCGIFMTU; break;
  case 4: req = SIOCGIFBRDADDR; break;
  case 5: req = SIOCGIFFLAGS; break;
  default: return NULL;
  }
  buf[0] = '\0';
  if (!getPath(env, jname, name))
    return (*env)->NewStringUTF(env, buf);
  memset(&r, 0, sizeof r);
  snprintf(r.ifr_name, IFNAMSIZ, "%s", name);
  s = socket(AF_INET, SOCK_DGRAM, 0);
  if (s < 0)
    return (*env)->NewStringUTF(env, buf);
  if (field == 4)
    /* only broadcast interfaces have a broadcast address */
    ok = ioctl(s, SIOCGIFFLAGS, &r) == 0 && (r.ifr_flags & IFF_BROADCAST) && ioctl(s, req, &r) == 0;
  else
    ok = ioctl(s, req, &r) == 0;
  close(s);
  if (!ok)
    return (*env)->NewStringUTF(env, buf);
  if (field == 3)
    snprintf(buf, sizeof buf, "%d", r.ifr_mtu);
  else if (field == 5)
  {
    size_t i;

    for (i = 0; i < sizeof ifFlags / sizeof ifFlags[0]; i++)
      if (r.ifr_flags & ifFlags[i].flag)
      {
        if (buf[0] != '\0')
          strcat(buf, ",");
        strcat(buf, ifFlags[i].name);
      }
  }
  else
    inet_ntop(AF_INET, &((struct sockaddr_in *) &r.ifr_addr)->sin_addr, buf, sizeof buf);
  return (*env)->NewStringUTF(env, buf);
}

/* Makes a new empty file <dir>/<pre>XXXXXX and returns its name; null if it cannot. */
JNIEXPORT jstring JNICALL JNI(TempName)(JNIEnv *env, jclass cls, jstring jdir, jstring jpre)
{
  char dir[PATH_MAX], pre[PATH_MAX], name[2 * PATH_MAX + 8];
  int fd;

  if (!getPath(env, jdir, dir))
    strcpy(dir, ".");
  if (!getPath(env, jpre, pre))
    strcpy(pre, "tmp");
  snprintf(name, sizeof name, "%s/%sXXXXXX", dir, pre);
  fd = mkstemp(name);
  if (fd < 0)
    return NULL;
  close(fd);
  return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jint JNICALL JNI(GetMaxPathLen)(JNIEnv *env, jclass cls)
{
  long n = pathconf("/", _PC_PATH_MAX);

  return n > 0 ? (jint) n : PATH_MAX;
}

/* The variable's value, "*" if it is not set. */
JNIEXPORT jstring JNICALL JNI(GetEnv)(JNIEnv *env, jclass cls, jstring jname)
{
  char name[PATH_MAX];
  const char *value = getPath(env, jname, name) ? getenv(name) : NULL;

  return (*env)->NewStringUTF(env, value != NULL ? value : "*");
}

/* The environment as "NAME=value" strings. */
JNIEXPORT jobjectArray JNICALL JNI(GetEnvList)(JNIEnv *env, jclass cls)
{
  jclass string = (*env)->FindClass(env, "java/lang/String");
  jobjectArray list;
  int n = 0, i;

  while (environ[n] != NULL)
    n++;
  list = (*env)->NewObjectArray(env, n, string, NULL);
  for (i = 0; list != NULL && i < n; i++)
  {
    jstring s = (*env)->NewStringUTF(env, environ[i]);

    (*env)->SetObjectArrayElement(env, list, i, s);
    (*env)->DeleteLocalRef(env, s);
  }
  return list;
}

/*
 * Stand-in: StartEngine and StopEngine start and stop the data server engine, an outside
 * program that cannot be had. Neither starts nor stops anything: each writes the call on
 * standard error, and StartEngine reports success (0).
 */
JNIEXPORT jint JNICALL JNI(StartEngine)(JNIEnv *env, jclass cls, jstring dir, jstring user, jstring pass)
{
  char d[PATH_MAX], u[PATH_MAX];

  fprintf(stderr, "StartEngine stand-in (no engine started): %s %s\n",
    getPath(env, dir, d) ? d : "null", getPath(env, user, u) ? u : "null");
  return 0;
}

JNIEXPORT void JNICALL JNI(StopEngine)(JNIEnv *env, jclass cls, jstring dir)
{
  char d[PATH_MAX];

  fprintf(stderr, "StopEngine stand-in (no engine stopped): %s\n", getPath(env, dir, d) ? d : "null");
}

JNIEXPORT void JNICALL JNI(SetCurrentDirectory)(JNIEnv *env, jclass cls, jstring jdir)
{
  char dir[PATH_MAX];

  if (getPath(env, jdir, dir) && chdir(dir) != 0)
    throwIO(env, dir);
}

JNIEXPORT jstring JNICALL JNI(GetCurrentDirectory)(JNIEnv *env, jclass cls)
{
  char dir[PATH_MAX];

  if (getcwd(dir, sizeof dir) == NULL)
    return NULL;
  return (*env)->NewStringUTF(env, dir);
}

/* Adds the attribute name=value (a C string) to the XMLEntity e. */
static void addAttribute(JNIEnv *env, jobject e, jmethodID add, const char *name, const char *value)
{
  jstring n = (*env)->NewStringUTF(env, name);
  jstring v = (*env)->NewStringUTF(env, value);

  (*env)->CallVoidMethod(env, e, add, n, v);
  (*env)->DeleteLocalRef(env, n);
  (*env)->DeleteLocalRef(env, v);
}

/*
 * The processes: an XMLEntity "GetProcessList" with one "process" entity per process in /proc,
 * attributes pid, ppid, user, state, name (the command's name) and command (its arguments).
 */
JNIEXPORT jobject JNICALL JNI(GetProcessList)(JNIEnv *env, jclass cls)
{
  jclass xml = (*env)->FindClass(env, "com/valralia/api/XMLEntity");
  jmethodID init, add, addEntity;
  jobject list;
  jstring name;
  DIR *d;
  struct dirent *de;

  if (xml == NULL)
    return NULL;
  init = (*env)->GetMethodID(env, xml, "<init>", "(Ljava/lang/String;)V");
  add = (*env)->GetMethodID(env, xml, "AddAttribute", "(Ljava/lang/String;Ljava/lang/Object;)V");
  addEntity = (*env)->GetMethodID(env, xml, "AddEntity", "(Lcom/valralia/api/XMLEntity;)V");
  if (init == NULL || add == NULL || addEntity == NULL)
    return NULL;
  name = (*env)->NewStringUTF(env, "GetProcessList");
  list = (*env)->NewObject(env, xml, init, name);
  (*env)->DeleteLocalRef(env, name);
  d = opendir("/proc");
  if (list == NULL || d == NULL)
  {
    if (d != NULL)
      closedir(d);
    return list;
  }
  while ((de = readdir(d)) != NULL)
  {
    char file[PATH_MAX], line[1024], cmd[4096], user[64], state[2], ppid[32];
    char *lp, *rp;
    struct stat st;
    struct passwd *pw;
    FILE *f;
    size_t n, i;
    jobject p;

    if (!isdigit((unsigned char) de->d_name[0]))
      continue;
    /* "pid (name) state ppid ..."; the name may hold spaces and parentheses */
    snprintf(file, sizeof file, "/proc/%s/stat", de->d_name);
    if (!readLine(file, line, sizeof line) || (lp = strchr(line, '(')) == NULL
        || (rp = strrchr(line, ')')) == NULL || sscanf(rp + 1, " %1s %31s", state, ppid) != 2)
      continue;
    *rp = '\0';
    snprintf(file, sizeof file, "/proc/%s", de->d_name);
    if (stat(file, &st) != 0)
      continue;
    if ((pw = getpwuid(st.st_uid)) != NULL)
      snprintf(user, sizeof user, "%s", pw->pw_name);
    else
      snprintf(user, sizeof user, "%lu", (unsigned long) st.st_uid);
    /* the arguments are NUL-separated */
    snprintf(file, sizeof file, "/proc/%s/cmdline", de->d_name);
    n = 0;
    if ((f = fopen(file, "r")) != NULL)
    {
      n = fread(cmd, 1, sizeof cmd - 1, f);
      fclose(f);
    }
    while (n > 0 && cmd[n - 1] == '\0')
      n--;
    for (i = 0; i < n; i++)
      if (cmd[i] == '\0')
        cmd[i] = ' ';
    cmd[n] = '\0';

    name = (*env)->NewStringUTF(env, "process");
    p = (*env)->NewObject(env, xml, init, name);
    (*env)->DeleteLocalRef(env, name);
    if (p == NULL)
      break;
    addAttribute(env, p, add, "pid", de->d_name);
    addAttribute(env, p, add, "ppid", ppid);
    addAttribute(env, p, add, "user", user);
    addAttribute(env, p, add, "state", state);
    addAttribute(env, p, add, "name", lp + 1);
    addAttribute(env, p, add, "command", cmd);
    (*env)->CallVoidMethod(env, list, addEntity, p);
    (*env)->DeleteLocalRef(env, p);
  }
  closedir(d);
  return list;
}

/* The kernel parameter "a.b.c" from /proc/sys/a/b/c; "" if there is none. */
JNIEXPORT jstring JNICALL JNI(GetKernelParam)(JNIEnv *env, jclass cls, jstring jname)
{
  char name[PATH_MAX], file[PATH_MAX + 16], buf[4096];
  char *c;

  buf[0] = '\0';
  if (getPath(env, jname, name) && strstr(name, "..") == NULL)
  {
    for (c = name; *c != '\0'; c++)
      if (*c == '.')
        *c = '/';
    snprintf(file, sizeof file, "/proc/sys/%s", name);
    if (!readLine(file, buf, sizeof buf))
      buf[0] = '\0';
  }
  return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL JNI(GetUserName)(JNIEnv *env, jclass cls, jlong uid)
{
  struct passwd *pw = getpwuid((uid_t) uid);

  return pw != NULL ? (*env)->NewStringUTF(env, pw->pw_name) : NULL;
}

JNIEXPORT jlong JNICALL JNI(GetUserId)(JNIEnv *env, jclass cls, jstring jname)
{
  char name[PATH_MAX];
  struct passwd *pw = getPath(env, jname, name) ? getpwnam(name) : NULL;

  return pw != NULL ? (jlong) pw->pw_uid : -1;
}

JNIEXPORT jstring JNICALL JNI(GetGroupName)(JNIEnv *env, jclass cls, jlong gid)
{
  struct group *gr = getgrgid((gid_t) gid);

  return gr != NULL ? (*env)->NewStringUTF(env, gr->gr_name) : NULL;
}

JNIEXPORT jlong JNICALL JNI(GetGroupId)(JNIEnv *env, jclass cls, jstring jname)
{
  char name[PATH_MAX];
  struct group *gr = getPath(env, jname, name) ? getgrnam(name) : NULL;

  return gr != NULL ? (jlong) gr->gr_gid : -1;
}

JNIEXPORT jboolean JNICALL JNI(SignalProcess)(JNIEnv *env, jclass cls, jint pid, jint sig)
{
  return kill((pid_t) pid, sig) == 0 ? JNI_TRUE : JNI_FALSE;
}
