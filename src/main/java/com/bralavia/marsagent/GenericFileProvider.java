package com.bralavia.marsagent;

import androidx.core.content.FileProvider;

/**
 * Провайдер для работы с файлами
 */
public class GenericFileProvider extends FileProvider {
}
