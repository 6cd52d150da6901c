#include <iostream>

int main(int argc, char* argv[])
{
    std::cout << GREETING << std::endl;
#ifdef ON_LINUX
    std::cout << "built for Linux" << std::endl;
#endif
    for (int i = 1; i < argc; ++i)
        std::cout << "argument " << i << ": " << argv[i] << std::endl;
    return 0;
}
